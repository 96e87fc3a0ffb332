/*
 * Exercises saving the edited picture, browsing and opening pictures, and saving to record stores
 * when the file store is off. Each check reads back what the app left behind: JPEG files in the
 * emulated c:/pictures folder under Phone.HOME, record store names, and the browser's entries and
 * cells. startWithPicture brings an app into the editor with a picture taken. save then chooses
 * the command, waits for the message naming the file and for the return to the editor, and decodes
 * the file with ImageIO. The last test paints the progress screen straight onto images to find
 * where its bar lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 6, 7 and 12: save the warped picture, open a picture from the phone, keep saves in record
 * stores.
 */
public class SaveLoadTest
{
    private FaceWarpJava app;
    /**
     * Saves are expected in this folder, and the load tests put their pictures here.
     */
    private final File pictures = new File(Phone.HOME, "filesystem/c:/pictures");

    @After
    public void stop()
    {
        Phone.stop(app);
    }

    private void startWithPicture() throws Exception
    {
        app = Phone.startOnCamera();
        // The folder must exist before the record store test calls pictures.list(), since
        // File.list gives null, not an empty array, for a missing directory.
        pictures.mkdirs();
        Phone.takePicture(app);
    }

    private BufferedImage save(String name) throws Exception
    {
        Phone.choose(app, 4);
        // The message is text 17, a space and the file name, so waiting for it pins down which
        // name the save picked.
        Phone.awaitMessage(app, app.locale.getText(17) + " " + name);
        Phone.awaitScreen(app, app.warpCanvas);
        BufferedImage saved = ImageIO.read(new File(pictures, name));
        // ImageIO.read gives null when no reader recognises the bytes, so a file that cannot be
        // decoded fails here.
        assertNotNull(name + " is a JPEG", saved);
        return saved;
    }

    @Test
    public void saveWritesAJpegUnderTheFirstFreeNumber() throws Exception
    {
        startWithPicture();
        BufferedImage saved = save("warp(1).jpg");
        assertEquals(320, saved.getWidth());
        assertEquals(240, saved.getHeight());
        // The colour tolerance leaves room for JPEG's lossy compression.
        Phone.assertColour(0x466eaa, saved.getRGB(5, 5), 10);        // the background
        Phone.assertColour(0xe0ac8c, saved.getRGB(160, 175), 10);    // the chin
        // warp(1) is taken, so this save becomes warp(2).
        save("warp(2).jpg");
        assertTrue(new File(pictures, "warp(1).jpg").delete());
        // Once warp(1) is deleted, the next save reuses the lowest free number, 1, rather than
        // taking 3.
        save("warp(1).jpg");
    }

    @Test
    public void theSavedPictureHasTheWarpAndTurnOfTheScreen() throws Exception
    {
        startWithPicture();
        Phone.choose(app, 29);
        Phone.await("rotate screen", new Phone.Condition() { boolean holds() { return app.appCanvas.screen instanceof RotateCanvas && Phone.idle(app); } });
        Phone.press(app, Canvas.KEY_NUM6);
        Phone.await("turned editor", new Phone.Condition() { boolean holds()
        {
            return app.warpCanvas.rotation == 2 && app.appCanvas.screen == app.warpCanvas && Phone.idle(app);
        } });
        int[] screen = Phone.pixels(app.warpCanvas.displayImage);
        int width = app.warpCanvas.displayImage.getWidth();
        int height = app.warpCanvas.displayImage.getHeight();
        BufferedImage saved = save("warp(1).jpg");
        // The file has the turned size, 240 x 320 instead of 320 x 240.
        assertEquals(240, saved.getWidth());
        assertEquals(320, saved.getHeight());
        long difference = 0;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int a = screen[y * width + x];
                // Each screen pixel is compared with the saved pixel at the scaled position. With
                // a display 120 wide and a saved width of 240, column 10 reads saved column 20.
                int b = saved.getRGB(x * saved.getWidth() / width, y * saved.getHeight() / height);
                for (int shift = 0; shift < 24; shift += 8)
                {
                    // Shifts 0, 8 and 16 take the blue, green and red bytes, so all three channels
                    // are summed.
                    difference += Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF));
                }
            }
        }
        // The bound allows a mean difference of under 6 per channel per pixel.
        assertTrue("mean difference " + difference / (3.0 * width * height), difference < 6L * 3 * width * height);
    }

    @Test
    public void loadShowsThumbnailsAndOpensAPicture() throws Exception
    {
        app = Phone.start("en-US");
        // The pictures and the folder are written after start but before the browser is opened, so
        // the browser lists them.
        Phone.picture(new File(pictures, "face.png"), 320, 240, true, 120, 110, 1.0);
        Phone.picture(new File(pictures, "plain.png"), 200, 150, false, 0, 0, 0);
        new File(pictures, "folder").mkdirs();
        Phone.awaitScreen(app, app.cameraCanvas);
        Phone.choose(app, 3);
        Phone.await("browser", new Phone.Condition() { boolean holds() { return app.thumbsCanvas != null && app.appCanvas.screen == app.thumbsCanvas && Phone.idle(app); } });
        final ThumbnailBrowser browser = app.thumbsCanvas;
        assertEquals(4, browser.entries.length);
        Phone.await("thumbnails", new Phone.Condition() { boolean holds()
        {
            for (int i = 0; i < browser.cells.length; i++)
            {
                // Only .png cells are checked. One counts as done once it is no longer pending and
                // its icon is not the placeholder.
                if (browser.cells[i].name.endsWith(".png") && (browser.cells[i].thumbPending || browser.cells[i].icon == browser.noThumbIcon))
                {
                    return false;
                }
            }
            return true;
        } });
        // The loader is held before the picture is opened so that it can still be joined after the
        // browser has closed.
        FocusState loader = browser.focus;
        assertTrue(loader.isAlive());
        int face = 0;
        // The order of the cells is not fixed, so the index of face.png is looked up and RIGHT is
        // pressed that many times.
        while (!browser.cells[face].name.equals("face.png"))
        {
            face++;
        }
        for (int i = 0; i < face; i++)
        {
            Phone.pressGame(app, Canvas.RIGHT);
        }
        // The key queue must drain before FIRE, or FIRE could act on a cell other than face.png.
        Phone.await("keys", new Phone.Condition() { boolean holds() { return browser.keyQueue.isEmpty() && Phone.idle(app); } });
        Phone.pressGame(app, Canvas.FIRE);
        Phone.awaitScreen(app, app.warpCanvas);
        assertEquals(1, app.warpCanvas.spots.size());
        ViewState spot = (ViewState) app.warpCanvas.spots.elementAt(0);
        assertEquals(120, (spot.left + spot.right) / 2, 12);
        assertEquals(110, (spot.top + spot.bottom) / 2, 12);
        // The join waits at most 5 seconds. After that the loader must have ended along with the
        // browser.
        loader.join(5000);
        assertFalse("the loader ends with the browser", loader.isAlive());
    }

    @Test
    public void withoutTheFileStoreSavesGoToRecordStoresThatLoadListsAndDeleteRemoves() throws Exception
    {
        startWithPicture();
        // The file store is turned off only after the picture is taken. Record store saves are
        // named with a capital W, unlike the files.
        app.useFileStore = false;
        Phone.choose(app, 4);
        Phone.awaitMessage(app, app.locale.getText(17) + " Warp(1).jpg");
        Phone.awaitScreen(app, app.warpCanvas);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("Warp(1).jpg"));
        // Nothing was written to the folder.
        assertEquals(0, pictures.list().length);

        Phone.choose(app, 3);
        Phone.await("browser", new Phone.Condition() { boolean holds() { return app.thumbsCanvas != null && app.appCanvas.screen == app.thumbsCanvas && Phone.idle(app); } });
        assertEquals(1, app.thumbsCanvas.entries.length);
        assertEquals("Warp(1).jpg", app.thumbsCanvas.entries[0].name);
        // a page whose only picture still waits for its thumbnail is painted all the same
        final ThumbnailBrowser browser = app.thumbsCanvas;
        Phone.await("thumbnail", new Phone.Condition() { boolean holds() { return !browser.cells[0].thumbPending && Phone.idle(app); } });
        // The flag is set by hand only after the real thumbnail has arrived, so the loader cannot
        // clear it during this paint. It is reset before FIRE.
        browser.cells[0].thumbPending = true;
        Image page = Image.createImage(app.appCanvas.getWidth(), app.appCanvas.getHeight());
        browser.paint(page.getGraphics());
        browser.cells[0].thumbPending = false;
        // The first pixel of the page must be exactly black, with zero tolerance.
        Phone.assertColour(0, Phone.pixels(page)[0], 0);
        Phone.pressGame(app, Canvas.FIRE);
        Phone.awaitScreen(app, app.warpCanvas);
        // A loaded picture opens at the index equal to warpCount, the index PictureTest finds to
        // be the unwarped picture.
        assertEquals(app.warpCanvas.warpEngine.warpCount, app.warpCanvas.warpIndex);

        Phone.choose(app, 5);
        Phone.await("delete browser", new Phone.Condition() { boolean holds() { return app.thumbsCanvas != null && app.appCanvas.screen == app.thumbsCanvas && Phone.idle(app); } });
        assertEquals("Warp(1).jpg", app.thumbsCanvas.entries[0].name);
        // The first choice of command 5 opened the browser; choosing it again removes the selected
        // save.
        Phone.choose(app, 5);
        // RecordStore.listRecordStores gives null once the MIDlet owns no stores.
        Phone.await("deleted", new Phone.Condition() { boolean holds() { return RecordStore.listRecordStores() == null && Phone.idle(app); } });
        // the emptied browser stays until Back; Load and Delete went with the last save
        Phone.choose(app, 8);
        Phone.awaitScreen(app, app.warpCanvas);
        assertNull(Phone.command(app.appCanvas, app.locale.getText(3)));
        assertNull(Phone.command(app.appCanvas, app.locale.getText(5)));
    }

    @Test
    public void theBrowserListsOnlyPicturesOfTheMirroredFolderAndGivesUpOnOneItCannotRead() throws Exception
    {
        app = Phone.start("en-US");
        Phone.picture(new File(pictures, "face.png"), 320, 240, true, 120, 110, 1.0);
        FileOutputStream broken = new FileOutputStream(new File(pictures, "broken.jpg"));
        // The bytes are text, so no decoder can read this file.
        broken.write("not a picture".getBytes());
        broken.close();
        File mirror = new File(Phone.HOME, "filesystem/e:/mssemc/media files/image");
        Phone.picture(new File(mirror, "mirror.png"), 200, 150, false, 0, 0, 0);
        // A file that is not a picture, placed in the mirrored folder.
        new FileOutputStream(new File(mirror, "notes.txt")).close();
        Phone.awaitScreen(app, app.cameraCanvas);
        Phone.choose(app, 3);
        Phone.await("browser", new Phone.Condition() { boolean holds() { return app.thumbsCanvas != null && app.appCanvas.screen == app.thumbsCanvas && Phone.idle(app); } });
        final ThumbnailBrowser browser = app.thumbsCanvas;
        String[] names = new String[browser.entries.length];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = browser.entries[i].name;
        }
        // The listing order is not fixed, so the names are sorted before comparing. ".." sorts
        // first.
        Arrays.sort(names);
        // mirror.png from the second folder is listed beside the pictures folder's files, while
        // notes.txt and other non-picture names are not.
        assertEquals(Arrays.asList("..", "broken.jpg", "face.png", "mirror.png"), Arrays.asList(names));
        Phone.await("thumbnails", new Phone.Condition() { boolean holds()
        {
            for (int i = 0; i < browser.cells.length; i++)
            {
                // Every cell, broken.jpg included, must stop being pending. A file that cannot be
                // read still has to clear its flag.
                if (browser.cells[i].thumbPending)
                {
                    return false;
                }
            }
            return true;
        } });
        for (int i = 0; i < browser.cells.length; i++)
        {
            // The icon is null for broken.jpg and for no other cell, ".." included.
            assertEquals(browser.cells[i].name, browser.cells[i].name.equals("broken.jpg"), browser.cells[i].icon == null);
        }
    }

    @Test
    public void theProgressBarKeepsItsPlaceBesideTheLogoAfterAScreenWithoutOne() throws Exception
    {
        app = Phone.startOnCamera();
        WorkCanvas progress = app.progressScreen;
        int width = app.appCanvas.getWidth();
        int height = app.appCanvas.getHeight();
        progress.message = app.locale.getText(18);
        progress.progressTotal = 10;
        // With value equal to total the bar is full, so its middle column is bar colour.
        progress.progressValue = 10;
        // This first paint uses the logo the screen has at start. The second paint, with
        // workingImage as logo, must still put the bar where the logo's layout puts it.
        progress.paint(Image.createImage(width, height).getGraphics());
        progress.logo = app.workingImage;
        Image screen = Image.createImage(width, height);
        progress.paint(screen.getGraphics());
        // the bar under the logo: a fifteenth of the height, ending 25 pixels above the middle
        int barY = height / 2 - height / 15 - 25;
        Phone.assertColour(0xe4560a, Phone.pixels(screen)[(barY + 1) * width + width / 2], 8);
    }
}
