/*
 * Drives the app from the camera screen into the warp editor and checks what it finds and shows.
 * The checks cover the number and place of the face spots, the order in which the game keys step
 * the warp index, the turned picture after the rotate screen, and the commands that lead back to
 * the camera. Each test starts its own app in the field app so that the @After method can stop it.
 * Screen changes are waited for with Phone.await conditions, most of them also requiring
 * Phone.idle, before anything is read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 3, 4, 5, 10 and 11: take a picture and find the faces, flip through the warps, rotate,
 * new picture, cancel.
 */
public class PictureTest
{
    private FaceWarpJava app;

    @After
    public void stop()
    {
        Phone.stop(app);
        // The camera stub reads this property at every snapshot, so clearing it keeps a picture
        // set by one test from reaching the next.
        System.clearProperty(Manager.PICTURE_PROPERTY);
    }

    /**
     * The centre of the spot's box may miss by 12 pixels on each axis, and its width may miss by a
     * third of the expected width. For width 110 the delta is 110 / 3 = 36, so widths from 74 to
     * 146 pass. The whole box is the failure message, so a miss shows where the spot really was.
     */
    private static void assertFace(ViewState spot, int x, int y, int width)
    {
        String found = spot.left + ".." + spot.right + " x " + spot.top + ".." + spot.bottom;
        assertEquals(found, x, (spot.left + spot.right) / 2, 12);
        assertEquals(found, y, (spot.top + spot.bottom) / 2, 12);
        assertEquals(found, width, spot.right - spot.left, width / 3);
    }

    @Test
    public void startTakesTheCameraPictureAndFindsTheFace() throws Exception
    {
        app = Phone.startOnCamera();
        Phone.takePicture(app);
        assertEquals(1, app.warpCanvas.spots.size());
        // the stand-in's picture: 320 x 240, a face 110 wide centred at (160, 125)
        assertFace((ViewState) app.warpCanvas.spots.elementAt(0), 160, 125, 110);
        // The first image shown already differs from warpImage, which is the unwarped picture (see
        // the check after the stepping loop), so the editor does not open on the picture as it is.
        assertFalse(Arrays.equals(Phone.pixels(app.warpCanvas.warpImage), Phone.pixels(app.warpCanvas.displayImage)));
    }

    @Test
    public void theCameraTakesThePictureThePropertyNamesAndFindsItsFace() throws Exception
    {
        File picture = Phone.picture(new File("target/pictures/elsewhere.png"), 400, 300, true, 250, 140, 1.2);
        System.setProperty(Manager.PICTURE_PROPERTY, picture.getPath());
        app = Phone.startOnCamera();
        Phone.takePicture(app);
        assertEquals(1, app.warpCanvas.spots.size());
        // The expected width 132 is 1.2 times the 110 of the default face.
        assertFace((ViewState) app.warpCanvas.spots.elementAt(0), 250, 140, 132);
    }

    @Test
    public void theEditorShowsThePictureOnAPhoneWithoutADefaultFont() throws Exception
    {
        app = Phone.startOnCamera();
        app.defaultFont = null;
        Phone.takePicture(app);
        assertEquals(1, app.warpCanvas.spots.size());
        assertNotNull(app.warpCanvas.displayImage);
    }

    @Test
    public void aPictureWithoutAFaceGetsTheCentredSquare() throws Exception
    {
        File plain = Phone.picture(new File("target/pictures/plain.png"), 320, 240, false, 0, 0, 0);
        System.setProperty(Manager.PICTURE_PROPERTY, plain.getPath());
        app = Phone.startOnCamera();
        Phone.takePicture(app);
        assertEquals(1, app.warpCanvas.spots.size());
        ViewState square = (ViewState) app.warpCanvas.spots.elementAt(0);
        // 5/8 of the shorter side, centred
        assertEquals(85, square.left);
        assertEquals(235, square.right);
        assertEquals(45, square.top);
        assertEquals(195, square.bottom);
    }

    @Test
    public void rightAndLeftStepThroughEveryWarpAndTheUnwarpedPicture() throws Exception
    {
        app = Phone.startOnCamera();
        Phone.takePicture(app);
        final WarpCanvas editor = app.warpCanvas;
        int count = editor.warpEngine.warpCount;
        assertTrue(count >= 3);
        // Slot 0 holds the first image shown, and slot i holds the image after i presses of RIGHT.
        int[][] seen = new int[count + 1][];
        seen[0] = Phone.pixels(editor.displayImage);
        for (int i = 1; i <= count + 1; i++)
        {
            // After i presses the index should be i modulo count + 1. With count 3 the presses
            // give 1, 2 and 3, and the fourth wraps to 0.
            step(Canvas.RIGHT, i % (count + 1));
            int[] shown = Phone.pixels(editor.displayImage);
            if (i <= count)
            {
                for (int j = 0; j < i; j++)
                {
                    // Each new image is compared with every earlier one, so no two warps may look
                    // alike.
                    assertFalse("warp " + i + " looks like " + j, Arrays.equals(seen[j], shown));
                }
                seen[i] = shown;
            }
            else
            {
                assertArrayEquals("back at the first warp", seen[0], shown);
            }
        }
        assertArrayEquals("the last index is the picture as it is", Phone.pixels(editor.warpImage), seen[count]);
        // LEFT from index 0 wraps round to the highest index.
        step(Canvas.LEFT, count);
        assertArrayEquals(seen[count], Phone.pixels(editor.displayImage));
        // UP steps backward too, from count to count - 1.
        step(Canvas.UP, count - 1);
        assertArrayEquals(seen[count - 1], Phone.pixels(editor.displayImage));
        assertEquals(app.locale.getWarpText(count - 1), app.locale.warpLines.elementAt(count - 1));
    }

    private void step(int game, final int index)
    {
        // The wait below also needs warpIndex to reach the index and Phone.idle to hold, so the
        // image read after step returns belongs to that index.
        Phone.pressGame(app, game);
        Phone.await("warp " + index, new Phone.Condition() { boolean holds()
        {
            return app.warpCanvas.warpIndex == index && Phone.idle(app);
        } });
    }

    @Test
    public void rotateTurnsThePictureAndSearchesAgain() throws Exception
    {
        app = Phone.startOnCamera();
        Phone.takePicture(app);
        assertTrue(app.warpCanvas.displayImage.getWidth() > app.warpCanvas.displayImage.getHeight());
        Phone.choose(app, 29);
        Phone.await("rotate screen", new Phone.Condition() { boolean holds() { return app.appCanvas.screen instanceof RotateCanvas && Phone.idle(app); } });
        Phone.press(app, Canvas.KEY_NUM6);
        Phone.await("turned editor", new Phone.Condition() { boolean holds()
        {
            // Both conditions are needed: rotation must have changed and the editor must be the
            // screen again.
            return app.warpCanvas.rotation == 2 && app.appCanvas.screen == app.warpCanvas && Phone.idle(app);
        } });
        assertTrue(app.warpCanvas.displayImage.getWidth() < app.warpCanvas.displayImage.getHeight());
        // The turned picture was searched again and still gives exactly one spot.
        assertEquals(1, app.warpCanvas.spots.size());
    }

    @Test
    public void newGoesBackToTheCamera() throws Exception
    {
        app = Phone.startOnCamera();
        Phone.takePicture(app);
        Phone.choose(app, 2);
        Phone.awaitScreen(app, app.cameraCanvas);
        // Going back to the camera clears picReady, and FIRE there leads to the editor once more.
        assertFalse(app.picReady);
        Phone.pressGame(app, Canvas.FIRE);
        Phone.awaitScreen(app, app.warpCanvas);
    }

    @Test
    public void backLeavesTheBrowserForTheCamera() throws Exception
    {
        app = Phone.startOnCamera();
        Phone.choose(app, 3);
        Phone.await("browser", new Phone.Condition() { boolean holds() { return app.thumbsCanvas != null && app.appCanvas.screen == app.thumbsCanvas && Phone.idle(app); } });
        Phone.choose(app, 8);
        Phone.awaitScreen(app, app.cameraCanvas);
        // Back drops the browser itself, not just the screen.
        assertEquals(null, app.thumbsCanvas);
    }
}
