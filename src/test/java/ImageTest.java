/*
 * Tests PixelRowWriter and the warp engine on generated pictures. The JPEG test feeds rows of a
 * four-quarter picture to the writer and decodes the bytes with ImageIO. It checks the size and
 * the colours, and also checks a save finished after only three rows. The warp test starts the app
 * only to reach its warp engine. It checks that each warp changes its square on a striped picture,
 * keeps the square's edge close to the stripes and leaves every outside pixel exactly as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The JPEG writer and the warps on generated pictures.
 */
public class ImageTest
{
    /**
     * Stays null in the JPEG test; Phone.stop then does nothing.
     */
    private FaceWarpJava app;

    @After
    public void stop()
    {
        Phone.stop(app);
    }

    /**
     * Top-left, top-right, bottom-left and bottom-right colours as 0xRRGGBB.
     */
    private static final int[] COLOURS = {0xff2010, 0x10c040, 0x2030e0, 0xf0f0f0};

    /** Quarter q of a width x height picture, left to right and top to bottom. */
    private static int colour(int x, int y, int width, int height)
    {
        // With width 37 and height 21, the point (30, 17) is right of 18 and below 10, giving
        // index 3.
        return COLOURS[(x < width / 2 ? 0 : 1) + (y < height / 2 ? 0 : 2)];
    }

    private static byte[] row(int y, int width, int height)
    {
        byte[] row = new byte[width * 3];
        for (int x = 0; x < width; x++)
        {
            int c = colour(x, y, width, height);
            // The writer expects blue, green, red; the byte cast keeps only the low 8 bits of each
            // shift.
            row[3 * x] = (byte) c;
            row[3 * x + 1] = (byte) (c >> 8);
            row[3 * x + 2] = (byte) (c >> 16);
        }
        return row;
    }

    @Test
    public void theJpegWriterKeepsSizeAndColoursAndCompletesAShortPicture() throws Exception
    {
        // Neither size is a multiple of 8, so the last block column pads 3 pixels and the last
        // band holds only 5 rows.
        int width = 37;
        int height = 21;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PixelRowWriter writer = new PixelRowWriter(out, width, height);
        for (int y = 0; y < height; y++)
        {
            writer.writeRow(row(y, width, height));
        }
        writer.finish();
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(width, decoded.getWidth());
        assertEquals(height, decoded.getHeight());
        // One probe inside each quarter plus the two far corners. The tolerance of 12 per channel
        // allows for lossy compression.
        int[][] probes = {{5, 4}, {30, 4}, {5, 17}, {30, 17}, {0, 0}, {36, 20}};
        for (int i = 0; i < probes.length; i++)
        {
            Phone.assertColour(colour(probes[i][0], probes[i][1], width, height), decoded.getRGB(probes[i][0], probes[i][1]), 12);
        }

        // a cancelled save finishes after a few rows: the rest repeats the last row
        out.reset();
        // After three rows, finish repeats row 2 from the top half, so the bottom-right corner
        // takes the top-right colour COLOURS[1].
        writer = new PixelRowWriter(out, width, height);
        for (int y = 0; y < 3; y++)
        {
            writer.writeRow(row(y, width, height));
        }
        writer.finish();
        decoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(height, decoded.getHeight());
        Phone.assertColour(COLOURS[1], decoded.getRGB(30, 20), 12);
    }

    @Test
    public void eachWarpChangesItsSquareWithoutASeamAndLeavesTheRest() throws Exception
    {
        app = Phone.startOnCamera();
        int size = 200;
        int[] pattern = new int[size * size];
        for (int i = 0; i < pattern.length; i++)
        {
            // stripes in both directions, so that any move of a pixel shows
            pattern[i] = (i % size / 5 % 2 == 0 ? 0xc00000 : 0x200000) | (i / size / 7 % 2 == 0 ? 0xc0 : 0x20);
        }
        Image source = Image.createRGBImage(pattern, size, size, false);
        ViewState square = new ViewState();
        square.left = 60;
        square.right = 140;
        square.top = 60;
        square.bottom = 140;
        Vector squares = new Vector();
        squares.addElement(square);
        ImageWarpProcessor engine = app.warpCanvas.warpEngine;
        engine.applyWarp(source, Image.createImage(size, size), squares, engine.warpCount);
        for (int warp = 0; warp < engine.warpCount; warp++)
        {
            Image target = Image.createImage(size, size);
            // The target starts as a copy of the source, so pixels outside the square can be
            // compared exactly.
            target.getGraphics().drawImage(source, 0, 0, 0);
            engine.applyWarp(source, target, squares, warp);
            int[] warped = Phone.pixels(target);
            // the square grows by size * (value - 256) / 512 on each side
            int grow = 81 * (engine.warpTable[warp] - 256) >> 9;
            int low = 60 - grow;
            int high = 140 + grow;
            int changed = 0;
            int seam = 0;
            for (int y = 0; y < size; y++)
            {
                for (int x = 0; x < size; x++)
                {
                    // The square is half-open: low is inside and high is outside.
                    boolean inside = x >= low && x < high && y >= low && y < high;
                    boolean edge = inside && (x == low || x == high - 1 || y == low || y == high - 1);
                    int i = y * size + x;
                    if (!inside)
                    {
                        assertEquals("warp " + warp + " outside at " + x + "," + y, pattern[i], warped[i] & 0xffffff);
                    }
                    else if ((warped[i] & 0xffffff) != pattern[i])
                    {
                        changed++;
                        // the maps move in 1/255 steps, so the edge may blend with the next pixel
                        int red = Math.abs((warped[i] >> 16 & 0xff) - (pattern[i] >> 16));
                        int blue = Math.abs((warped[i] & 0xff) - (pattern[i] & 0xff));
                        seam += edge ? Math.max(red, blue) : 0;
                    }
                }
            }
            // At least a twentieth of the grown square must change; for 40 to 160 that is 120 *
            // 120 / 20 = 720 pixels.
            assertTrue("warp " + warp + " changed " + changed, changed > (high - low) * (high - low) / 20);
            // a move of two pixels would differ by 0x40 on average against these stripes
            assertTrue("warp " + warp + " seam " + seam, seam / (4 * (high - low)) < 0x18);
        }
    }
}
