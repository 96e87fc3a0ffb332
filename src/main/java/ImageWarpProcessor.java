/*
 * Scans a source image for windows that pass a staged classifier and warps the squares it finds,
 * both on screen and when writing a full output image. detectFaces builds padded summed-area
 * tables of brightness and of ColorLut values from a subsampled, optionally turned copy of the
 * source. It then slides a 24-cell window over several scales, runs a classifier cascade loaded
 * from /featureData.bin, and merges overlapping hits into ViewState squares. applyWarp and
 * writeWarpedImage grow those squares by a factor from warpTable. They remap every pixel inside a
 * square through an X grid and a Y grid from /warpData.bin, blending bilinearly. Both resource
 * files load lazily on first use, and the clear methods release them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sizes written by initSumDims are read by buildSumTables, initProgressBar and scanFeatures.
 * initProgressBar overwrites them with values for rotation 0 and buildSumTables recomputes them
 * for the current rotation, so scanFeatures must follow buildSumTables directly.
 */
final class ImageWarpProcessor
{
    /**
     * Canvas whose rotation and app fields are read and written here; detection changes
     * owner.rotation.
     */
    private WarpCanvas owner;

    /**
     * Number of warps read from the warp resource; an index outside 0 to warpCount-1 makes
     * applyWarp and writeWarpedImage show the source unchanged.
     */
    public int warpCount   = 0;
    /**
     * Side of each square warp grid in cells; loadWarpData replaces the default of 32 with the
     * value it reads.
     */
    private int  gridSize  = 32;
    /**
     * Source pixels per summed-image cell in fixed point with 9 fraction bits: a 640-wide source
     * reduced to 320 cells gives stepX 1024, that is 2.0 pixels.
     */
    private int  stepX;
    private int  stepY;
    /**
     * Size of the summed image without padding; for rotations 1 and 2 the two are swapped to match
     * the turned view.
     */
    private int  sumWidth;
    private int  sumHeight;
    /**
     * Index of the largest warpTable entry; applyWarp uses its squares as the outer bound of every
     * warp.
     */
    private int  largestWarpIndex;
    /**
     * Padding cells on each side of the summed image, a quarter of its shorter side, so windows
     * can hang partly off the picture.
     */
    private int  sumPad;
    /**
     * Smallest window scale scanned; a scale multiplies the 24-cell base window.
     */
    private int  minScale;
    /**
     * Largest scale whose window still fits the unpadded summed image, (side - 1) / 24 for the
     * shorter side.
     */
    private int  maxScaleLevel;
    /**
     * Longest side of the summed image; detectFaces starts it at 320 and halves it after running
     * out of memory.
     */
    private int  sumMaxSide;
    /**
     * Padded summed-area table of red + green + blue per cell, row-major with stride sumWidth + 2
     * * sumPad. It exists only between buildSumTables and the end of that detection pass.
     */
    public  int[] sumImage;
    /**
     * Summed-area table of ColorLut values, in the same layout as sumImage.
     */
    public  int[] sumSkinProb;
    /**
     * Classifier data as read. Index 0 holds the total int count, index 1 the stage count (at most
     * 99 are used), and stages start at index 2.
     */
    public  int[] featureData  = null;
    /**
     * Same size as featureData; scanFeatures writes per-scale thresholds and corner offsets here
     * at matching indices and leaves featureData as read.
     */
    public  int[] featureScratch = null;
    /**
     * One growth value per warp; 256 keeps square sizes, higher values enlarge them and lower ones
     * shrink them (see buildWarpSquares).
     */
    public  int[] warpTable     = null;
    /**
     * For each warp, a gridSize by gridSize grid of X bytes followed by one of Y bytes.
     */
    private byte[] warpMapData = null;
    /**
     * Four-byte scratch buffer shared by readInt and loadFeatureData.
     */
    byte[] readBuffer;
    /**
     * Set while the matching resource is being read; a second caller polls until the flag clears.
     */
    private boolean featureLoading;
    private boolean warpLoading;

    /**
     * Only sets the starting state; resources load later on first use. The single allocation here
     * is readBuffer, so an OutOfMemoryError is logged and leaves it null.
     */
    ImageWarpProcessor(WarpCanvas canvas)
    {

        try {
            this.featureLoading = false;
            this.warpLoading = false;
            this.featureData = null;
            this.featureScratch = null;
            this.warpCount = 0;
            this.gridSize = 32;
            this.warpTable = null;
            this.warpMapData = null;
            this.owner = canvas;
            this.readBuffer = new byte[4];
            this.largestWarpIndex = 0;
        } catch (OutOfMemoryError e) {
            FaceWarpJava.logMessage("ImageProcess constructor " + e);
        }
    }

    /**
     * scanFeatures calls loadFeatureData unless both arrays are present.
     */
    public boolean hasFeatureData() {

        return((this.featureData != null) && (this.featureScratch != null));
    }

    /**
     * applyWarp and writeWarpedImage call loadWarpData unless both the table and the map are
     * present.
     */
    public boolean hasWarpData() {

        return((this.warpTable != null) && (this.warpMapData != null));
    }

    /**
     * Draws warp warpIndex onto target for every square, sampling from source. Squares for the
     * largest warp are built first because they contain every other warp's squares; grow only
     * rises with the table value. The frame between those outer squares and the chosen warp's
     * squares is copied straight from source before the warped interiors are drawn. An index
     * outside 0 to warpCount-1 instead copies each outer square region from source. Errors are
     * rethrown as Exceptions with short prefixes for the log.
     */
    public void applyWarp(Image source, Image target, Vector squares, int warpIndex)
            throws Exception
    {

        if (!hasWarpData())
            loadWarpData();
        Vector baseSquares;
        try {
            baseSquares = buildWarpSquares(source.getWidth(), source.getHeight(), squares, this.largestWarpIndex);
        }
        catch (Exception e) {
            throw new Exception("pW " + e);
        }
        Graphics graphics = target.getGraphics();
        Vector warpedSquares;
        if ((warpIndex < this.warpCount) && (warpIndex >= 0)) {
            // Equal table values give identical squares, so the base vector is reused and the
            // strip copy below is skipped.
            if (this.warpTable[warpIndex] == this.warpTable[this.largestWarpIndex]) {
                warpedSquares = baseSquares;
            } else {
                try {
                    warpedSquares = buildWarpSquares(source.getWidth(), source.getHeight(), squares, warpIndex);
                } catch (Exception e) {
                    throw new Exception("pW2 " + e.getMessage());
                }
            }
            if (warpedSquares != baseSquares) {
                // restore the strips of the larger square that the smaller warped square leaves uncovered
                try {
                    for (int j = warpedSquares.size() - 1; j >= 0; j--) {
                        ViewState outer = (ViewState)baseSquares.elementAt(j);
                        ViewState inner = (ViewState)warpedSquares.elementAt(j);
                        // Edges are clamped so each drawRegion stays inside target. Left and top
                        // stay within 0 to size-2, right and bottom are capped near the far edge
                        // and kept at least one past left and top, and the inner square is held
                        // inside the outer one.
                        int left = Math.max(0, Math.min(target.getWidth() - 2, outer.left));
                        int right = Math.max(left + 1, Math.min(target.getWidth() - 1, outer.right));
                        int top = Math.max(0, Math.min(target.getHeight() - 2, outer.top));
                        int bottom = Math.max(top + 1, Math.min(target.getHeight() - 2, outer.bottom));
                        int innerLeft = Math.max(left, Math.min(target.getWidth() - 2, inner.left));
                        int innerRight = Math.max(innerLeft + 1, Math.min(right, inner.right));
                        int innerTop = Math.max(top, Math.min(target.getHeight() - 2, inner.top));
                        int innerBottom = Math.max(innerTop + 1, Math.min(bottom, inner.bottom));
                        try {
                            // Strips in order: the top band across the full width, the bands left
                            // and right of the inner square, then the bottom band across the full
                            // width.
                            graphics.drawRegion(source, left, top, right - left, innerTop - top, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);

                            graphics.drawRegion(source, left, innerTop, innerLeft - left, innerBottom - innerTop, Sprite.TRANS_NONE, left, innerTop, Graphics.TOP | Graphics.LEFT);

                            graphics.drawRegion(source, innerRight, innerTop, right - innerRight, innerBottom - innerTop, Sprite.TRANS_NONE, innerRight, innerTop, Graphics.TOP | Graphics.LEFT);

                            graphics.drawRegion(source, left, innerBottom, right - left, bottom - innerBottom, Sprite.TRANS_NONE, left, innerBottom, Graphics.TOP | Graphics.LEFT);
                        } catch (IllegalArgumentException e) {
                            throw new Exception("illArg " + e.getMessage() + " " + left + " " + right + " " + top + " " + bottom + " " + innerLeft + " " + " " + innerRight + " " + innerTop + " " + innerBottom);
                        }
                    }
                }
                catch (Throwable e) {
                    throw new Exception("clnOth " + e.getMessage());
                }
            }
            // All strips are drawn before any warp, last square first, so each warped interior
            // lands over any strip of a neighbouring square that overlaps it.
            for (int i = warpedSquares.size() - 1; i >= 0; i--) {
                try {
                    warpSquare(source, target, (ViewState)warpedSquares.elementAt(i), warpIndex);
                } catch (Exception e) {
                    throw new Exception("wF " + e.getMessage());
                }
            }

        }
        else
            try {
                // No valid warp: each outer square region is copied from source with the same
                // clamping, so target shows source pixels there.
                for (int i = baseSquares.size() - 1; i >= 0; i--) {
                    ViewState square = (ViewState)baseSquares.elementAt(i);
                    int left = Math.max(0, Math.min(target.getWidth() - 2, square.left));
                    int top = Math.max(0, Math.min(target.getHeight() - 2, square.top));
                    int width = Math.max(left + 1, Math.min(target.getWidth() - 1, square.right)) - left;

                    int height = Math.max(top + 1, Math.min(target.getHeight() - 2, square.bottom)) - top;
                    try
                    {
                        graphics.drawRegion(source, left, top, width, height, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
                    }
                    catch (IllegalArgumentException e)
                    {
                        throw new Exception("illArg " + e.getMessage());
                    }
                }
            } catch (Throwable e) {
                throw new Exception("clnBOR " + e.getMessage());
            }
    }

    /**
     * Adds a centred square whose side is 5/8 of the shorter image side; for 640 by 480 the side
     * is 300, left 170 and top 90. Rotations 1 and 2 swap the x and y bounds to match turned
     * coordinates. The score is read from featureData, so this must run before clearFeatureData.
     * Any failure, such as featureData being null, is logged and no square is added.
     */
    private void addInitialSquare(int width, int height, Vector squares)
    {

        try {
            ViewState square = new ViewState();
            int size = 5 * Math.min(width, height) / 8;
            square.left = ((width - size) / 2);
            square.right = (square.left + size);
            square.top = ((height - size) / 2);
            square.bottom = (square.top + size);
            if ((this.owner.rotation == 2) || (this.owner.rotation == 1)) {
                int swap = square.left;
                square.left = square.top;
                square.top = swap;
                swap = square.right;
                square.right = square.bottom;
                square.bottom = swap;
            }
            square.score = (this.featureData[3 + Math.min(99, this.featureData[1])] + 1);
            squares.addElement(square);
        }
        catch (Throwable e) {
            FaceWarpJava.logMessage("imProc addCSqr " + e);
        }
    }

    /**
     * Fills faces with detected squares, trying up to two orientations. Each pass builds the
     * summed tables for owner.rotation, scans them, merges overlaps and drops the tables.
     * buildSumTables releases sourceImage, so a second pass decodes it again there. The loop stops
     * after a pass when the rotation was chosen or something was found. If nothing is found at
     * all, the saved rotation is restored and one default square is added; otherwise
     * owner.rotation keeps the rotation that found squares.
     */
    public void detectFaces(Vector faces) throws Throwable
    {

        // Every call starts at the full size of 320, whatever an earlier call halved it to.
        this.sumMaxSide = 320;
        faces.removeAllElements();
        int savedRotation = this.owner.rotation;
        // Unless a rotation was chosen, the first pass uses rotation 1 if searchTurnedFirst is set
        // and rotation 0 otherwise. The second pass swaps these.
        if (!this.owner.app.rotationChosen)
        {
            if (this.owner.app.searchTurnedFirst) {
                this.owner.rotation = 1;
            } else {
                this.owner.rotation = 0;
            }
        }
        this.owner.app.showWorkWarp();
        if (this.owner.app.sourceImage == null) {
            this.owner.app.decodeImage(this.owner.app.sourceBytes);
        }
        int width = this.owner.app.sourceImage.getWidth();
        int height = this.owner.app.sourceImage.getHeight();
        for (int pass = 0; pass < 2; pass++) {
            try {
                // Only the first pass sizes the progress bar, and 1 << rotation selects the row or
                // column count in initProgressBar. The second pass shows progressScreen and clears
                // previewCanvas, so scanFeatures skips bar updates.
                if (pass == 0)
                    initProgressBar(width, height, 1 << this.owner.rotation);
                else if (pass == 1)
                {
                    this.owner.app.progressScreen.show(this.owner.app.locale.getText(48), this.owner.app.waitImage, 4);

                    this.owner.app.previewCanvas = null;
                }
                try {
                    buildSumTables();
                } catch (Throwable e) {
                    FaceWarpJava.logMessage("imPrc bldSV " + e);
                    throw e;
                }
                try {
                    scanFeatures(faces);
                } catch (Throwable e) {
                    FaceWarpJava.logMessage("imPrc fcSrch " + e);
                    throw e;
                }
                removeOverlaps(faces);
                // The tables are released after every pass, so the next pass or a retry rebuilds
                // them.
                this.sumImage = null;
                this.sumSkinProb = null;
                if (this.owner.app.rotationChosen || faces.size() > 0) {
                    break;
                }
                // nothing found: try once more with the other orientation
                if (this.owner.app.searchTurnedFirst) {
                    this.owner.rotation = 0;
                } else {
                    this.owner.rotation = 1;
                }
            }
            catch (OutOfMemoryError e) {
                this.sumImage = null;
                this.sumSkinProb = null;
                System.gc();
                FaceWarpJava.logMessage("sumImMaxSide=" + this.sumMaxSide + " " + e);
                // Sizes tried are 320, 160 and 80, and an OutOfMemoryError at 80 is rethrown. A
                // halved size also carries into the second pass.
                if (this.sumMaxSide <= 320 / 4) {
                    FaceWarpJava.logMessage("newSrcData sumSide=" + this.sumMaxSide + " " + e);

                    throw e;
                }
                // retry the same pass with smaller summed images
                this.sumMaxSide /= 2;
                // pass-- cancels the loop increment, so the failed pass runs again; from pass 0 it
                // goes to -1 and back to 0.
                pass--;
            }
        }

        // addInitialSquare swaps its bounds according to owner.rotation, so the rotation is
        // restored first.
        if (faces.size() < 1) {
            this.owner.rotation = savedRotation;
            addInitialSquare(width, height, faces);
        }

        clearFeatureData();
        System.gc();
    }

    /**
     * Sizes the summed image so its longer side is sumMaxSide and the other keeps the aspect
     * ratio, with steps in 9-bit fixed point. For 640 by 480 at 320: sumWidth 320, stepX (640 <<
     * 9) / 320 = 1024, sumHeight 245760 / 1024 = 240, stepY 1024, sumPad 60, maxScaleLevel
     * min(319/24, 239/24) = 9 and minScale 1. Rotations 1 and 2 swap only the cell counts; steps
     * and padding keep their values.
     */
    private void initSumDims(int width, int height, int rotation)
            throws Exception
    {

        try
        {
            if (width > height) {
                this.sumWidth = this.sumMaxSide;
                this.stepX = ((width << 9) / this.sumWidth);
                this.sumHeight = ((height << 9) / this.stepX);
                this.stepY = ((height << 9) / this.sumHeight);
                this.sumPad = (this.sumHeight / 4);
            } else {
                this.sumHeight = this.sumMaxSide;
                this.stepY = ((height << 9) / this.sumHeight);
                this.sumWidth = ((width << 9) / this.stepY);
                this.stepX = ((width << 9) / this.sumWidth);
                this.sumPad = (this.sumWidth / 4);
            }
            if ((rotation == 1) || (rotation == 2)) {
                int swap = this.sumWidth;
                this.sumWidth = this.sumHeight;
                this.sumHeight = swap;
            }
            this.maxScaleLevel = Math.min((this.sumWidth - 1) / 24, (this.sumHeight - 1) / 24);
            this.minScale = Math.max(1, this.maxScaleLevel / 6);
        }
        catch (Exception e) {
            FaceWarpJava.logMessage("initSumDims" + e);
            throw e;
        }
    }

    /**
     * Builds sumImage and sumSkinProb as padded summed-area tables: each entry totals every padded
     * cell above and left of it, inclusive, so any rectangle sum needs four reads. Cells take the
     * nearest source pixel at steps stepX and stepY, read one source row, or for rotations 1 and 2
     * one source column, at a time. On abort it returns before assigning the fields. For 640 by
     * 480 at 320 cells the table has 440 by 360 entries; its largest total, 158400 * 765, about
     * 121 million, fits in an int.
     */
    private void buildSumTables()
            throws Throwable
    {

        try
        {
            if (this.owner.app.sourceImage == null) {
                this.owner.app.decodeImage(this.owner.app.sourceBytes);
            }
            Image image = this.owner.app.sourceImage;
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            initSumDims(imageWidth, imageHeight, this.owner.rotation);
            Worker worker = this.owner.app.worker;
            int cols = this.sumWidth;
            int rows = this.sumHeight;
            int xStep = this.stepX;
            int yStep = this.stepY;
            int pad = this.sumPad;

            int[] lineBuffer;
            int rowX;
            int rowY;
            int rowStepX;
            int rowStepY;
            int colStart;
            int colStep;
            int regionWidth;
            int regionHeight;
            if ((this.owner.rotation != 1) && (this.owner.rotation != 2)) {
                // each summed row is sampled from one source row
                lineBuffer = new int[imageWidth];
                rowStepX = 0;
                rowX = 0;
                // Rotation 3 reads rows from the bottom up and each row right to left, a half
                // turn; rotation 0 reads forward.
                if (this.owner.rotation == 3) {
                    rowY = (rows - 1) * yStep;
                    rowStepY = -yStep;
                    colStart = (cols - 1) * xStep;
                    colStep = -xStep;
                } else {
                    rowY = 0;
                    rowStepY = yStep;
                    colStart = 0;
                    colStep = xStep;
                }
                regionWidth = imageWidth;
                regionHeight = 1;
            } else {
                // each summed row is sampled from one source column
                lineBuffer = new int[imageHeight];
                // Rotation 1 starts at the rightmost sampled source column and moves left, reading
                // each column top to bottom; rotation 2 moves right and reads each column bottom
                // to top.
                if (this.owner.rotation == 1) {
                    rowX = (rows - 1) * yStep;
                    rowY = 0;
                    rowStepX = -xStep;
                    rowStepY = 0;
                    colStart = 0;
                    colStep = yStep;
                } else {
                    rowX = 0;
                    rowY = 0;
                    rowStepX = xStep;
                    rowStepY = 0;
                    colStart = (cols - 1) * xStep;
                    colStep = -yStep;
                }
                regionWidth = 1;
                regionHeight = imageHeight;
            }

            int paddedWidth = cols + 2 * pad;
            int paddedHeight = rows + 2 * pad;
            int[] sums = new int[paddedWidth * paddedHeight];
            if (sums == null) {
                throw new Exception("sumImage=null");
            }
            int[] skinSums = new int[sums.length];
            if (skinSums == null) {
                throw new Exception("sumSkinProb=null");
            }

            // row sums of the last image row, repeated into the bottom padding
            int[] lastRowSums = new int[paddedWidth];
            int[] lastRowSkin = new int[paddedWidth];

            // col is a source index with 9 fraction bits; col >> 9 is clamped to lineBuffer so the
            // far edge cannot overrun it.
            int col = colStart;
            int out = 0;
            int row = 0;
            int sum = 0;
            int skin = 0;

            // In the first image row the running row sums are the table row itself, since nothing
            // lies above it.
            image.getRGB(lineBuffer, 0, regionWidth, Math.max(0, Math.min(imageWidth - 1, rowX >> 9)), Math.max(0, Math.min(imageHeight - 1, rowY >> 9)), regionWidth, regionHeight);

            int pixel = lineBuffer[Math.max(0, Math.min(lineBuffer.length - 1, col >> 9))];
            int blue = pixel & 0xFF;
            int green = pixel >> 8 & 0xFF;
            int red = pixel >> 16 & 0xFF;
            // ColorLut is indexed by a 12-bit key built from the top four bits of red, green and
            // blue, in that order.
            short firstSkin = ColorLut.table[(red & 0xF0) << 4 | green & 0xF0 | blue >> 4];
            // left padding repeats the first pixel of the row
            for (int n = pad + 1; n > 0; n--) {
                sum += red + green + blue;
                sums[out] = sum;
                skin += firstSkin;
                skinSums[out++] = skin;
            }
            col += colStep;
            // The remaining cols - 1 image cells; together with the pad + 1 and pad padding
            // entries each row holds exactly paddedWidth values.
            for (int n = cols - 1; n > 0; n--) {
                pixel = lineBuffer[Math.max(0, Math.min(lineBuffer.length - 1, col >> 9))];
                blue = pixel & 0xFF;
                green = pixel >> 8 & 0xFF;
                red = pixel >> 16 & 0xFF;
                sum += red + green + blue;
                sums[out] = sum;
                skin += ColorLut.table[(red & 0xF0) << 4 | green & 0xF0 | blue >> 4];
                skinSums[out++] = skin;
                col += colStep;
            }
            // right padding repeats the last pixel of the row
            short endSkin = ColorLut.table[(red & 0xF0) << 4 | green & 0xF0 | blue >> 4];
            for (int n = pad; n > 0; n--) {
                sum += red + green + blue;
                sums[out] = sum;
                skin += endSkin;
                skinSums[out++] = skin;
            }
            row++;

            // top padding repeats the first row
            int prev = 0;
            for (; row <= pad; row++) {
                if (worker.abortRequested) {
                    return;
                }
                // first restarts at row 0 for each padding row while prev walks on through the
                // previous row, so every padding row adds the first row's sums once more.
                int first = 0;
                for (int n = paddedWidth; n > 0; n--) {
                    sums[out] = sums[first] + sums[prev];
                    skinSums[out++] = skinSums[first++] + skinSums[prev++];
                }
            }

            // The source position advances only now, because the padding rows above reused the
            // first row.
            rowX += rowStepX;
            rowY += rowStepY;
            for (int remaining = rows - 1; remaining > 0; remaining--) {
                if (worker.abortRequested) {
                    return;
                }
                // The final image row stores its running row sums so the bottom padding can add
                // them again.
                boolean lastRow = remaining == 1;
                int last = 0;
                int rowSum = 0;
                int rowSkin = 0;
                col = colStart;

                image.getRGB(lineBuffer, 0, regionWidth, Math.max(0, Math.min(imageWidth - 1, rowX >> 9)), Math.max(0, Math.min(imageHeight - 1, rowY >> 9)), regionWidth, regionHeight);

                pixel = lineBuffer[Math.max(0, Math.min(lineBuffer.length - 1, col >> 9))];
                blue = pixel & 0xFF;
                green = pixel >> 8 & 0xFF;
                red = pixel >> 16 & 0xFF;
                short leftSkin = ColorLut.table[(red & 0xF0) << 4 | green & 0xF0 | blue >> 4];
                for (int n = pad + 1; n > 0; n--) {
                    rowSum += red + green + blue;
                    // Integral step: the running sum of this row plus the entry directly above it,
                    // which prev points at.
                    sums[out] = rowSum + sums[prev];
                    rowSkin += leftSkin;
                    skinSums[out++] = rowSkin + skinSums[prev++];
                    if (lastRow)
                    {
                        lastRowSums[last] = rowSum;
                        lastRowSkin[last++] = rowSkin;
                    }
                }

                col += colStep;
                for (int n = cols - 1; n > 0; n--) {
                    pixel = lineBuffer[Math.max(0, Math.min(lineBuffer.length - 1, col >> 9))];
                    blue = pixel & 0xFF;
                    green = pixel >> 8 & 0xFF;
                    red = pixel >> 16 & 0xFF;
                    rowSum += red + green + blue;
                    sums[out] = rowSum + sums[prev];
                    rowSkin += ColorLut.table[(red & 0xF0) << 4 | green & 0xF0 | blue >> 4];
                    skinSums[out++] = rowSkin + skinSums[prev++];
                    col += colStep;
                    if (lastRow)
                    {
                        lastRowSums[last] = rowSum;
                        lastRowSkin[last++] = rowSkin;
                    }
                }

                short rightSkin = ColorLut.table[(red & 0xF0) << 4 | green & 0xF0 | blue >> 4];
                for (int n = pad; n > 0; n--) {
                    rowSum += red + green + blue;
                    sums[out] = rowSum + sums[prev];
                    rowSkin += rightSkin;
                    skinSums[out++] = rowSkin + skinSums[prev++];
                    if (lastRow)
                    {
                        lastRowSums[last] = rowSum;
                        lastRowSkin[last++] = rowSkin;
                    }
                }

                rowX += rowStepX;
                rowY += rowStepY;
                row++;
            }

            // bottom padding repeats the last row
            for (; row < paddedHeight; row++) {
                if (worker.abortRequested) {
                    return;
                }
                // Each of the pad bottom rows adds the saved last-row sums, bringing the table to
                // rows + 2 * pad rows.
                int last = 0;
                for (int n = paddedWidth; n > 0; n--) {
                    sums[out] = lastRowSums[last] + sums[prev];
                    skinSums[out++] = lastRowSkin[last++] + skinSums[prev++];
                }
            }
            this.sumImage = sums;
            this.sumSkinProb = skinSums;
        } catch (ArrayIndexOutOfBoundsException e) {
            this.sumImage = (this.sumSkinProb = null);
            throw new Exception("IOOB " + e.getMessage());
        } catch (OutOfMemoryError e) {
            this.sumImage = (this.sumSkinProb = null);

            throw e;
        } finally {
            this.owner.app.sourceImage = null;
            System.gc();
        }
    }

    /**
     * Sets previewCanvas.total to the number of window rows scanFeatures will step through. Sizes
     * are computed for rotation 0, so rowSteps follow sumHeight and colSteps sumWidth. Bits 0 and
     * 3 of directions add rowSteps and bits 1 and 2 add colSteps, matching 1 << rotation for
     * turned scans. For 640 by 480 at scale 1, step is 6 and margin 6, giving (12 + 240 - 1 - 24)
     * / 6 = 37. Failures are only logged.
     */
    public void initProgressBar(int width, int height, int directions)
    {

        try {
            initSumDims(width, height, 0);
            int rowSteps = 0;
            int colSteps = 0; int step = 0; int margin = 0;
            for (int scale = this.minScale; scale <= this.maxScaleLevel; scale++) {
                step = Math.max(1, this.maxScaleLevel * 3 / 4);
                margin = Math.min(this.sumPad, scale * 24 / 4);

                rowSteps += (2 * margin + this.sumHeight - 1 - scale * 24) / step;
                colSteps += (2 * margin + this.sumWidth - 1 - scale * 24) / step;
            }
            rowSteps++;
            colSteps++;
            this.owner.app.previewCanvas.total = 0;
            if ((directions & 0x1) == 1) {
                this.owner.app.previewCanvas.total += rowSteps;
            }
            if ((directions & 0x2) == 2) {
                this.owner.app.previewCanvas.total += colSteps;
            }
            if ((directions & 0x4) == 4) {
                this.owner.app.previewCanvas.total += colSteps;
            }
            if ((directions & 0x8) == 8) {
                this.owner.app.previewCanvas.total += rowSteps;
            }
            this.owner.app.previewCanvas.setProgress(0);
        } catch (Throwable e) {
            FaceWarpJava.logMessage("initProgressBar " + e);
        }
    }

    /**
     * Runs the classifier over every window position and scale of the current summed tables. Each
     * window passing all stages is appended to faces as a ViewState in source pixels of the turned
     * view. Per scale it first rescales the classifier into featureScratch, then slides a window
     * of scale * 24 cells, starting up to a quarter window inside the padding. Two fixed pretests
     * gate the cascade. The bar advances once per window row, and an abort returns with the
     * windows found so far.
     */
    private void scanFeatures(Vector faces)
            throws Throwable
    {

        if (!hasFeatureData()) {
            loadFeatureData();
        }
        Worker worker = this.owner.app.worker;
        int[] features = this.featureData;
        int[] scaled = this.featureScratch;
        int[] skinSums = this.sumSkinProb;
        int[] sums = this.sumImage;
        int cols = this.sumWidth;
        int rows = this.sumHeight;
        int xStep = this.stepX;
        int yStep = this.stepY;
        int pad = this.sumPad;
        int stride = cols + 2 * pad;
        int stageCount = Math.min(99, features[1]);
        WorkWarpCanvas progressBar = this.owner.app.previewCanvas;

        for (int scale = this.minScale; scale <= this.maxScaleLevel; scale++) {
            // Brightness is judged against the window mean: mean is the window total >> meanShift,
            // feature sums are << valueShift, and the two shifts always add to 18. meanShift is (7
            // * scale + 320) >> 5, so scale 1 gives 10 and 8, and scale 9 gives 11 and 7.
            int meanShift = 7 * scale + 320 >> 5;
            int valueShift = 18 - meanShift;
            // Raw skin sums grow with window area, so skin thresholds are multiplied by area.
            int area = scale * scale;
            int windowSize = scale * 24;

            // scale the feature rectangles and skin thresholds to this window size
            int stage = 2;
            // Stage layout: [0] length to the next stage, [1] skin feature count, [2] brightness
            // feature count, [3] stage threshold, with features from [4]. Feature layout: [0]
            // length, [1] vote, [2] threshold, [3] polarity, [4] corner count n, then n x,y pairs,
            // then n weights.
            for (int n = Math.min(99, features[1]); n > 0; n--) {
                if (worker.abortRequested) {
                    return;
                }
                int skinFeatures = features[stage + 1];
                int lumaFeatures = features[stage + 2];
                int feature = stage + 4;
                for (int k = skinFeatures; k > 0; k--) {
                    // Only skin thresholds are copied, scaled by area; brightness thresholds stay
                    // in featureData and are multiplied by mean at test time.
                    scaled[feature + 2] = features[feature + 2] * area;
                    int rectCount = features[feature + 4];
                    int pos = feature + 5;
                    for (int r = rectCount; r > 0; r--) {
                        // Corner x becomes x * scale cells and y becomes the row offset y * scale
                        // * stride, so base plus both indexes the table directly.
                        scaled[pos] = features[pos] * scale;
                        pos++;
                        scaled[pos] = features[pos] * scale * stride;
                        pos++;
                    }
                    feature += features[feature];
                }
                for (int k = lumaFeatures; k > 0; k--) {
                    int rectCount = features[feature + 4];
                    int pos = feature + 5;
                    for (int r = rectCount; r > 0; r--) {
                        scaled[pos] = features[pos] * scale;
                        pos++;
                        scaled[pos] = features[pos] * scale * stride;
                        pos++;
                    }
                    feature += features[feature];
                }
                stage += features[stage];
            }

            // offsets of the quick rejection tests run before the cascade
            int skinLimitA = -1261 * area;
            // Each pretest combines six table reads at offsets fixed in the 24-cell base window
            // times scale, weighted by 1 or 2. Skin limits scale with area and brightness limits
            // with mean.
            int skinA1 = (24 + 24 * stride) * scale;
            int skinA2 = (21 + 2 * stride) * scale;
            int skinA3 = (24 + 2 * stride) * scale;
            int skinA4 = (21 + 24 * stride) * scale;
            int skinA5 = (18 + 2 * stride) * scale;
            int skinA6 = (18 + 24 * stride) * scale;
            int lumaA1 = (19 + 9 * stride) * scale;
            int lumaA2 = (4 + 6 * stride) * scale;
            int lumaA3 = (19 + 6 * stride) * scale;
            int lumaA4 = (4 + 9 * stride) * scale;
            int lumaA5 = (19 + 12 * stride) * scale;
            int lumaA6 = (4 + 12 * stride) * scale;
            int skinLimitB = 723 * area;
            int skinB1 = (24 + 19 * stride) * scale;
            int skinB2 = (16 + 14 * stride) * scale;
            int skinB3 = (24 + 14 * stride) * scale;
            int skinB4 = (16 + 19 * stride) * scale;
            int skinB5 = (24 + 24 * stride) * scale;
            int skinB6 = (16 + 24 * stride) * scale;
            int lumaB1 = (18 + 14 * stride) * scale;
            int lumaB2 = (6 + 10 * stride) * scale;
            int lumaB3 = (18 + 10 * stride) * scale;
            int lumaB4 = (6 + 14 * stride) * scale;
            int lumaB5 = (18 + 18 * stride) * scale;
            int lumaB6 = (6 + 18 * stride) * scale;

            // The step is the same at every scale; with maxScaleLevel 9 it is 6 cells.
            int step = Math.max(1, this.maxScaleLevel * 3 / 4);
            // Windows start margin cells inside the padding, at most a quarter window. y and x
            // only count remaining positions, while top, bottom, left and right hold the actual
            // cell bounds.
            int margin = Math.min(pad, windowSize / 4);
            int top = pad - margin; int bottom = top + windowSize;
            for (int y = 2 * margin + rows - 1 - windowSize; y > 0; y -= step) {
                if (worker.abortRequested) {
                    return;
                }
                int topRow = stride * top; int bottomRow = stride * bottom;
                int left = pad - margin; int right = left + windowSize;
                for (int x = 2 * margin + cols - 1 - windowSize; x > 0; x -= step) {
                    int base = left + topRow;
                    // Four-corner total of the whole window: T[bottom,right] - T[top,right] -
                    // T[bottom,left] + T[top,left] for table T.
                    int mean = sums[base] - sums[right + topRow] - sums[left + bottomRow] + sums[right + bottomRow] >> meanShift;
                    // A window goes on only if pretest A passes by its skin sum or its brightness
                    // sum, and pretest B passes the same way.
                    if ((skinSums[base + skinA1] + skinSums[base + skinA2] * 2 - skinSums[base + skinA3] - skinSums[base + skinA4] * 2 - skinSums[base + skinA5] + skinSums[base + skinA6] < skinLimitA
                            || (sums[base + lumaA1] * 2 + sums[base + lumaA2] - sums[base + lumaA3] - sums[base + lumaA4] * 2 - sums[base + lumaA5] + sums[base + lumaA6] << valueShift) < -586 * mean)
                            && (skinSums[base + skinB1] * 2 + skinSums[base + skinB2] - skinSums[base + skinB3] - skinSums[base + skinB4] * 2 - skinSums[base + skinB5] + skinSums[base + skinB6] > skinLimitB
                            || (sums[base + lumaB1] * 2 + sums[base + lumaB2] - sums[base + lumaB3] - sums[base + lumaB4] * 2 - sums[base + lumaB5] + sums[base + lumaB6] << valueShift) > -221 * mean))
                    {
                        // run the classifier cascade; a window passing every stage is a face
                        int stageIndex = 2;
                        for (int remaining = stageCount; remaining > 0; remaining--) {
                            int score = 0;
                            int skinFeatures = features[stageIndex + 1];
                            int lumaFeatures = features[stageIndex + 2];
                            int feature = stageIndex + 4;
                            for (int k = skinFeatures; k > 0; k--) {
                                int value = 0;
                                int rectCount = features[feature + 4];
                                int pos = feature + 5;
                                int weight = pos + rectCount + rectCount;
                                // Weighted sum of table entries at the scaled corner offsets; four
                                // corners weighted +1, -1, -1, +1 give one rectangle's total.
                                for (int r = rectCount; r > 0; r--) {
                                    value += skinSums[base + scaled[pos++] + scaled[pos++]] * features[weight++];
                                }
                                int threshold = scaled[feature + 2];
                                int polarity = features[feature + 3];
                                // Polarity 1 votes when the value is above the threshold and any
                                // other polarity when it is below; a value equal to the threshold
                                // never votes.
                                if (((polarity == 1) && (value > threshold)) || ((polarity != 1) && (value < threshold))) {
                                    score += features[feature + 1];
                                }
                                feature += features[feature];
                            }
                            for (int k = lumaFeatures; k > 0; k--) {
                                int value = 0;
                                int rectCount = features[feature + 4];
                                int pos = feature + 5;
                                int weight = pos + rectCount + rectCount;
                                for (int r = rectCount; r > 0; r--) {
                                    value += sums[base + scaled[pos++] + scaled[pos++]] * features[weight++];
                                }
                                int shifted = value << valueShift;
                                // The threshold is scaled by the window mean, so the comparison is
                                // relative to the window's brightness.
                                int threshold = features[feature + 2] * mean;
                                int polarity = features[feature + 3];
                                if (((polarity == 1) && (shifted > threshold)) || ((polarity != 1) && (shifted < threshold))) {
                                    score += features[feature + 1];
                                }
                                feature += features[feature];
                            }

                            // A stage rejects the window when its vote total does not exceed the
                            // stage threshold. A window reaching the last stage is stored with
                            // that stage's total as its score.
                            if (score <= features[stageIndex + 3])
                                break;
                            if (remaining == 1)
                            {
                                ViewState face = new ViewState();
                                face.score = score;
                                // Padded cell bounds go back to source pixels: with stepX 1024, a
                                // left of pad + 10 gives 10 * 1024 >> 9 = 20.
                                face.left = ((left - pad) * xStep >> 9);
                                face.right = ((right - pad) * xStep >> 9);
                                face.top = ((top - pad) * yStep >> 9);
                                face.bottom = ((bottom - pad) * yStep >> 9);

                                faces.addElement(face);
                            }
                            stageIndex += features[stageIndex];
                        }
                    }
                    left += step; right += step;
                }

                top += step; bottom += step;

                // previewCanvas is null during the second detection pass, so only the first pass
                // advances it.
                if (progressBar != null) {
                    progressBar.setProgress(progressBar.progress + 1);
                }
            }
        }
    }

    /**
     * Merges detections that overlap by more than a fifth of the smaller square. The lower-scored
     * one is marked with score -1, and on equal scores the later one in the vector loses; marked
     * entries are then removed. Two 100 by 100 squares 50 apart horizontally overlap by 5000, and
     * 5 * 5000 > 10000 merges them; 90 apart they overlap by 1000 and both stay. Any entry that
     * already has a negative score counts as removed.
     */
    private void removeOverlaps(Vector faces)
    {

        try {
            for (int j = faces.size() - 1; j >= 0; j--) {
                ViewState face = (ViewState)faces.elementAt(j);
                if (face.score < 0) continue;
                int area = (face.right - face.left) * (face.bottom - face.top);

                for (int i = j - 1; i >= 0; i--) {
                    ViewState other = (ViewState)faces.elementAt(i);
                    if (other.score < 0) continue;
                    int overlapY = Math.min(face.bottom, other.bottom) - Math.max(face.top, other.top);
                    int overlapX = Math.min(face.right, other.right) - Math.max(face.left, other.left);
                    int otherArea = (other.right - other.left) * (other.bottom - other.top);

                    if (5 * (Math.max(overlapY, 0) * Math.max(overlapX, 0)) <= Math.min(area, otherArea)) {
                        continue;
                    }
                    // drop the weaker of two overlapping detections and look at this one again
                    if (face.score > other.score) {
                        other.score = -1;
                    } else {
                        face.score = -1;
                    }

                    // j++ then break makes the outer loop revisit the same square. If it survived,
                    // it is checked against the earlier ones again; if it lost, it is skipped.
                    j++; break;
                }

            }

            for (int j = faces.size() - 1; j >= 0; j--) {
                ViewState face = (ViewState)faces.elementAt(j);
                if (face.score < 0)
                    faces.removeElementAt(j);
            }
        }
        catch (Throwable e) {
            FaceWarpJava.logMessage("rmvOvrlp " + e);
        }
    }

    /**
     * Reads /featureData.bin as little-endian 32-bit ints into featureData and sizes
     * featureScratch to match. The first int is the total count including itself, so count - 1
     * more follow; bytes 0x10 0x00 0x00 0x00 read as 16. A caller that finds a load running polls
     * every 100 ms until it ends, then returns. The flag is cleared and the stream closed on every
     * exit, and errors while closing, a null stream included, are ignored.
     */
    private void loadFeatureData()
            throws Throwable
    {

        if (this.featureLoading) {
            while (this.featureLoading) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            return;
        }

        this.featureLoading = true;
        InputStream stream = null;
        try {
            try
            {
                stream = getClass().getResourceAsStream("/featureData.bin");
            } catch (IllegalArgumentException e) {
                throw new Exception("get IA " + e.getMessage());
            }

            if (stream == null) {
                throw new Exception("inData=null");
            }
            int index = 0;
            byte[] buffer = this.readBuffer;
            int count = readInt(stream);
            this.featureData = new int[count];
            this.featureScratch = new int[count];
            this.featureData[(index++)] = count;
            try {
                for (int k = count - 1; k > 0; k--) {
                    stream.read(buffer, 0, 4);
                    this.featureData[(index++)] = ((buffer[0] & 0xFF | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24));
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw new Exception("IOOB " + e.getMessage());
            }
        }
        catch (OutOfMemoryError e)
        {
            FaceWarpJava.logMessage("loadFeatureData: " + e); throw e;
        } finally {
            this.featureLoading = false;
            try {
                stream.close(); stream = null;
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Reads /warpData.bin: the warp count, the grid size and one table int per warp through
     * readInt, then the map bytes. It then sets largestWarpIndex to the greatest table value,
     * scanning from the end. Among equal values above entry 0 the highest index wins, and index 0
     * keeps it when no later value is strictly greater. Waiting, flag clearing and closing work as
     * in loadFeatureData, and an OutOfMemoryError becomes an Exception.
     */
    private void loadWarpData() throws Exception
    {

        if (this.warpLoading) {
            while (this.warpLoading) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            return;
        }

        this.warpLoading = true;
        InputStream stream = null;
        try {
            try {
                try {
                    stream = getClass().getResourceAsStream("/warpData.bin");
                } catch (IllegalArgumentException e) {
                    throw new Exception("get IA " + e);
                }

                if (stream == null) {
                    throw new Exception("inData=null");
                }
                this.warpCount = readInt(stream);
                this.gridSize = readInt(stream);
                this.warpTable = new int[this.warpCount];
                int i = 0;
                try {
                    while (i < this.warpCount) {
                        this.warpTable[(i++)] = readInt(stream);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new Exception("IOOB " + e);
                }
                // Two grids of gridSize * gridSize bytes per warp, X then Y, matching xMapBase and
                // yMapBase in the warp methods.
                this.warpMapData = new byte[this.warpCount * this.gridSize * this.gridSize * 2];
                byte[] oneByte = new byte[1];
                try {
                    int pos;
                    try
                    {
                        stream.read(oneByte, 0, 1);
                        pos = 0;
                    }
                    catch (IOException e) {
                        throw new Exception("IO " + e);
                    }
                    // read byte by byte until the map array is full
                    while (true) {
                        // The first byte is read before the loop, so each pass stores the pending
                        // byte and reads the next. The loop exits through the index error once pos
                        // reaches the array length, and the empty catch absorbs it.
                        this.warpMapData[pos] = oneByte[0];
                        stream.read(oneByte, 0, 1);
                        pos++;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
            catch (OutOfMemoryError e)
            {
                throw new Exception("outOfMem " + e);
            }
            try {
                this.largestWarpIndex = 0;
                int largest = this.warpTable[0];
                for (int j = this.warpTable.length - 1; j > 0; j--) {
                    if (this.warpTable[j] <= largest) continue;
                    this.largestWarpIndex = j;
                    largest = this.warpTable[j];
                }

            } catch (Throwable e) {
                FaceWarpJava.logMessage("ImProc lrgW: " + e);
            }
        }
        finally {
            this.warpLoading = false;
            try {
                stream.close(); stream = null;
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * scanFeatures reloads these arrays through hasFeatureData on next use.
     */
    public void clearFeatureData()
    {

        this.featureData = (this.featureScratch = null);
    }

    /**
     * The warp methods reload these through hasWarpData on next use.
     */
    public void clearWarpData()
    {

        this.warpTable = null;
        this.warpMapData = null;
    }

    /**
     * Reads four bytes into the shared readBuffer and joins them least significant first, so 0x01
     * 0x02 0x00 0x00 gives 513. Read and allocation failures are rethrown as Exceptions tagged
     * getNI.
     */
    public final int readInt(InputStream stream)
            throws Exception
    {

        try {
            byte[] buffer = this.readBuffer;
            try {
               stream.read(buffer, 0, 4);
            } catch (IOException e) {
                throw new Exception("getNI IO " + e.getMessage());
            }
            return buffer[0] & 0xFF | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new Exception("getNI IOOB " + e.getMessage());
        }
        catch (OutOfMemoryError e) {
            throw new Exception("getNI outOfMem " + e.getMessage());
        }
    }

    /**
     * Builds a new vector from square.copy() of each square, then grows each entry on all sides by
     * size * (warpTable[warpIndex] - 256) >> 9, where size is right - left + 1. The growth is
     * capped by the gap to every other square, (2 * max(dx, dy) - size - otherSize) >> 2, measured
     * between top-left corners. For example, 384 on size 101 gives 25 per side, and two size-101
     * squares 200 apart allow (400 - 202) >> 2 = 49. A negative gap or a value below 256 shrinks
     * the square.
     */
    private Vector buildWarpSquares(int width, int height, Vector squares, int warpIndex)
            throws Exception
    {

        try
        {
            Vector result = new Vector();
            if (result == null) {
                throw new Exception("warpSquares=null");
            }
            // copy every square; elementAt past the end ends the loop
            try {
                for (int i = 0; ; i++) {
                    ViewState square = (ViewState)squares.elementAt(i);
                    result.addElement(square.copy());
                }
            }
            catch (ArrayIndexOutOfBoundsException endOfCopy) {
                // Each side moves by size * growth / 512, so the total width changes by size *
                // growth / 256; 256 keeps the size.
                int growth = this.warpTable[warpIndex] - 256;
                try
                {
                    int size = 0; int grow = 0; int otherSize = 0;
                    for (int i = 0; ; i++) {
                        ViewState square = (ViewState)result.elementAt(i);
                        size = square.right - square.left + 1;
                        grow = size * growth >> 9;
                        // limit the growth so that neighbouring squares stay apart
                        try {
                            for (int j = 0; ; j++) {
                                // Gaps are measured against the input squares, so entries grown
                                // earlier do not change later limits.
                                if (i != j) {
                                    ViewState other = (ViewState)squares.elementAt(j);
                                    otherSize = other.right - other.left + 1;
                                    int dx = other.left - square.left;
                                    int dy = other.top - square.top;
                                    if (dx < 0) dx = -dx;
                                    if (dy < 0) dy = -dy;
                                    int gap = 2 * Math.max(dx, dy) - size - otherSize >> 2;
                                    if (gap < grow) {
                                        grow = gap;
                                    }
                                }
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException endOfOthers)
                        {
                            square.left -= grow;
                            square.right += grow;
                            square.top -= grow;
                            square.bottom += grow;
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException endOfSquares) {
                }
            }
            return result;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new Exception("IOOB " + e.getMessage());
        }
        catch (OutOfMemoryError e) {
            throw new Exception("outOfMem " + e.getMessage());
        }
    }

    /**
     * Draws one warped square onto target row by row. Each target pixel's place in the square
     * picks a point in the warp's X and Y grids. Bilinear blending of four grid bytes gives a
     * 16-bit fraction of the square's size, and the source is sampled there bilinearly, within the
     * same square. The square's source pixels are cached in one getRGB block when possible;
     * otherwise each sample reads its own 2 by 2 block. Rows outside the source are skipped.
     */
    private void warpSquare(Image source, Image target, ViewState square, int warpIndex)
            throws Exception
    {

        try {
            int width = source.getWidth(); int height = source.getHeight();
            int squareWidth = square.right - square.left;
            int squareHeight = square.bottom - square.top;
            int left = square.left;
            int top = square.top;
            int gridMax = this.gridSize - 1 << 6;
            byte[] warpMap = this.warpMapData;

            int y = top;
            int[] corners = new int[4];
            int[] line = new int[squareWidth];
            try
            {
                // The zero fill ends by running past the end of line, and the rest of the method
                // runs inside the catch that follows.
                int i = 0;
                while (true) line[(i++)] = 0;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                Graphics graphics = target.getGraphics();

                // The X grid of warp warpIndex is grid number 2 * warpIndex and its Y grid the
                // next one, each gridSize * gridSize bytes.
                int xMapBase = 2 * warpIndex * this.gridSize * this.gridSize;
                int yMapBase = (2 * warpIndex + 1) * this.gridSize * this.gridSize;
                int clipLeft = Math.max(0, left);
                int clipTop = Math.max(0, top);
                int clipWidth = Math.min(width, square.right) - clipLeft;
                int clipHeight = Math.min(height, square.bottom) - clipTop;
                int[] pixels;
                // If the block cannot be allocated or read, pixels stays null and each sample
                // reads its own 2 by 2 corners.
                try {
                    pixels = new int[clipWidth * clipHeight];
                    source.getRGB(pixels, 0, clipWidth, clipLeft, clipTop, clipWidth, clipHeight);
                }
                catch (Throwable e1)
                {
                    pixels = null;
                }

                for (int row = 0; row < squareHeight; row++) {
                    if ((y >= 0) && (y < height)) {
                        int count = 0;
                        for (int col = 0; col < squareWidth; col++) {
                            int x = left + count;
                            if ((x >= 0) && (x < width)) {
                                // bilinear lookup of the source offset in the warp grid
                                int gridX = col * gridMax / (squareWidth - 1);
                                int gridY = row * gridMax / (squareHeight - 1);
                                // Grid coordinates carry 6 fraction bits since gridMax is
                                // (gridSize - 1) << 6. With 32 cells it is 1984, and column 50 of
                                // a 101-wide square lands at 50 * 1984 / 100 = 992: cell 15,
                                // fraction 32.
                                int cellX = gridX >> 6;
                                int cellY = gridY >> 6;
                                int fracX = gridX & 0x3F;
                                int fracY = gridY & 0x3F;

                                int cell00 = cellX + cellY * this.gridSize;
                                int cell10 = cell00 + 1;
                                int cell01 = cell00 + this.gridSize;
                                int cell11 = cell01 + 1;
                                // The four weights always sum to 64 * 64 = 4096.
                                int w00 = (64 - fracX) * (64 - fracY);
                                int w10 = fracX * (64 - fracY);
                                int w01 = (64 - fracX) * fracY;
                                int w11 = fracX * fracY;
                                int mapX;
                                // Bytes up to 255 times 4096, shifted right by 4, give at most
                                // 65280, a 16-bit fraction of the square; a grid of 128 everywhere
                                // gives 32768, the middle.
                                try { mapX = (warpMap[(xMapBase + cell00)] & 0xFF) * w00 + (warpMap[(xMapBase + cell10)] & 0xFF) * w10 + (warpMap[(xMapBase + cell01)] & 0xFF) * w01 + (warpMap[(xMapBase + cell11)] & 0xFF) * w11 >> 4; }

                                catch (ArrayIndexOutOfBoundsException e1)
                                {
                                    // An index past the end of the map data gives 65536, the far
                                    // edge of the square.
                                    mapX = 65536;
                                }
                                int mapY;
                                try { mapY = (warpMap[(yMapBase + cell00)] & 0xFF) * w00 + (warpMap[(yMapBase + cell10)] & 0xFF) * w10 + (warpMap[(yMapBase + cell01)] & 0xFF) * w01 + (warpMap[(yMapBase + cell11)] & 0xFF) * w11 >> 4; }

                                catch (ArrayIndexOutOfBoundsException e1)
                                {
                                    mapY = 65536;
                                }
                                // bilinear sample of the source at the mapped position
                                int srcX = mapX * (squareWidth - 1);
                                int srcY = mapY * (squareHeight - 1);
                                // srcX is a 16.16 offset from the square's corner: 32768 * 100 =
                                // 3276800 gives pixel 50 with sub-pixel fraction (3276800 >> 10) &
                                // 63 = 0.
                                int pixelX = srcX >> 16;
                                int pixelY = srcY >> 16;
                                int subX = srcX >> 10 & 0x3F;
                                int subY = srcY >> 10 & 0x3F;
                                int s00 = (64 - subX) * (64 - subY);
                                int s10 = subX * (64 - subY);
                                int s01 = (64 - subX) * subY;
                                int s11 = subX * subY;
                                if (pixels == null)
                                {

                                    // The corner is clamped so the 2 by 2 read stays inside
                                    // source.
                                    source.getRGB(corners, 0, 2, Math.max(0, Math.min(width - 2, pixelX + left)), Math.max(0, Math.min(height - 2, pixelY + top)), 2, 2);

                                    line[count] = 0;
                                    // Shifts 0, 8 and 16 blend blue, green and red, and >> 12
                                    // divides by the weight total of 4096. The alpha byte stays
                                    // zero, which drawRGB ignores because processAlpha is false.
                                    for (int shift = 0; shift < 20; shift += 8) {
                                        int p00 = corners[0] >> shift & 0xFF; int p10 = corners[1] >> shift & 0xFF;
                                        int p01 = corners[2] >> shift & 0xFF; int p11 = corners[3] >> shift & 0xFF;
                                        line[count] += (p00 * s00 + p10 * s10 + p01 * s01 + p11 * s11 >> 12 << shift);
                                    }
                                }
                                else
                                {
                                    line[count] = 0;

                                    // Clamping to clipWidth - 2 and clipHeight - 2 keeps index + 1
                                    // + clipWidth inside the cached block.
                                    int index = Math.max(0, Math.min(clipWidth - 2, pixelX + left - clipLeft)) + Math.max(0, Math.min(clipHeight - 2, pixelY + top - clipTop)) * clipWidth;

                                    int p00 = pixels[(index + 0)];
                                    int p10 = pixels[(index + 1)];
                                    int p01 = pixels[(index + clipWidth)];
                                    int p11 = pixels[(index + 1 + clipWidth)];
                                    for (int shift = 0; shift < 20; shift += 8)
                                        line[count] += ((p00 >> shift & 0xFF) * s00 + (p10 >> shift & 0xFF) * s10 + (p01 >> shift & 0xFF) * s01 + (p11 >> shift & 0xFF) * s11 >> 12 << shift);
                                }
                            }
                            count++;
                        }
                        // One line is drawn per source-covered row at x = left, clipped by target.
                        graphics.drawRGB(line, 0, line.length, left, y, Math.min(count, line.length), 1, false);
                    }
                    y++;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new Exception("IOOB " + e.getMessage());
        }
        catch (OutOfMemoryError e) {
            throw new Exception("outOfMem " + e.getMessage());
        }
    }

    /**
     * Writes the whole image, turned by rotation and scaled, to stream through a PixelRowWriter,
     * with the warp applied inside each square. Each pixel is three bytes in blue, green, red
     * order. Steps have shift fraction bits, so scale / 2^shift source pixels make one output
     * pixel; shift 9 and scale 1024 halve each side. Each output row is read from one source row,
     * or one column for rotations 1 and 2, and unwarped pixels take the nearest sample. The writer
     * is finished even after an abort.
     */
    public void writeWarpedImage(Image image, int rotation, int scale, int shift, OutputStream stream, Vector squares, int warpIndex) throws Exception
    {
        if (!hasWarpData())
            loadWarpData();
        int width = image.getWidth(); int height = image.getHeight();
        byte[] warpMap = this.warpMapData;
        int gridMax = this.gridSize - 1 << 6;

        int[] lineBuffer;
        int outWidth;
        int outHeight;
        int rowX;
        int rowY;
        int rowStepX;
        int rowStepY;
        int colStart;
        int colStep;
        int regionWidth;
        int regionHeight;
        if ((rotation != 1) && (rotation != 2)) {
            // output rows come from source rows
            lineBuffer = new int[width];
            outHeight = (height << shift) / scale;
            outWidth = (width << shift) / scale;
            rowX = 0;
            rowStepX = 0;
            // Rotation 3 walks output rows and columns backwards through the source, a half turn.
            if (rotation == 3) {
                rowY = (outHeight - 1) * scale;
                rowStepY = -scale;
                colStart = (outWidth - 1) * scale;
                colStep = -scale;
            } else {
                rowY = 0;
                rowStepY = scale;
                colStart = 0;
                colStep = scale;
            }
            regionWidth = width;
            regionHeight = 1;
        } else {
            // output rows come from source columns
            lineBuffer = new int[height];
            outWidth = (height << shift) / scale;
            outHeight = (width << shift) / scale;
            // Rotation 1 starts at the last sampled source column and moves left, reading top to
            // bottom; rotation 2 moves right from the first column and reads bottom to top.
            if (rotation == 1) {
                rowX = (outHeight - 1) * scale;
                rowY = 0;
                rowStepX = -scale;
                rowStepY = 0;
                colStart = 0;
                colStep = scale;
            } else {
                rowX = 0;
                rowY = 0;
                rowStepX = scale;
                rowStepY = 0;
                colStart = (outWidth - 1) * scale;
                colStep = -scale;
            }
            regionWidth = 1;
            regionHeight = height;
        }

        // The last output row and column as 16.16 source positions, used to mirror coordinates for
        // rotations 1, 2 and 3; << (16 - shift) converts from shift fraction bits to 16.
        int lastRowFixed = (outHeight - 1) * scale << 16 - shift;
        int lastColFixed = (outWidth - 1) * scale << 16 - shift;

        PixelRowWriter writer;
        try { writer = new PixelRowWriter(stream, outWidth, outHeight);
        }
        catch (Exception e) {
            FaceWarpJava.logMessage("newEnc: " + e);
            throw new Exception("newEnc: " + e.getMessage());
        }
        WorkCanvas progress = this.owner.app.progressScreen;
        progress.progressTotal = (outHeight - 1);
        progress.setProgress(0);
        int[] corners = new int[4];
        // One row buffer is reused; every output column writes its three bytes each row.
        byte[] rowBytes = new byte[outWidth * 3];

        if ((warpIndex < this.warpCount) && (warpIndex >= 0)) {
            Vector warpSquares;
            try {
                if ((rotation != 1) && (rotation != 2)) {
                    warpSquares = buildWarpSquares(width, height, squares, warpIndex);
                } else {
                    warpSquares = buildWarpSquares(height, width, squares, warpIndex);
                }
            } catch (Exception e) {
                throw new Exception("prepWS " + e.getMessage());
            }

            int xMapBase = 2 * warpIndex * this.gridSize * this.gridSize;
            int yMapBase = (2 * warpIndex + 1) * this.gridSize * this.gridSize;
            // samplers, kept sorted by the left edge of their square
            Vector samplers = new Vector();
            Enumeration enumeration = warpSquares.elements();
            while (enumeration.hasMoreElements()) {
                SquareSampler sampler = new SquareSampler();
                sampler.source = ((ViewState)enumeration.nextElement());
                sampler.pixels = null;
                boolean landscape;
                // x0, y0, w and h give the square's bounds in source image coordinates. Rotation 3
                // mirrors both axes, and rotations 1 and 2 swap the axes and mirror one.
                if (rotation == 0) {
                    landscape = true;
                    sampler.x0 = sampler.source.left;
                    sampler.y0 = sampler.source.top;
                    sampler.w = (sampler.source.right - sampler.source.left);
                    sampler.h = (sampler.source.bottom - sampler.source.top);
                }
                else if (rotation == 3) {
                    landscape = true;
                    sampler.x0 = (width - 1 - sampler.source.right);
                    sampler.y0 = (height - 1 - sampler.source.bottom);
                    sampler.w = (sampler.source.right - sampler.source.left);
                    sampler.h = (sampler.source.bottom - sampler.source.top);
                } else if (rotation == 1) {
                    landscape = false;
                    sampler.x0 = (width - 1 - sampler.source.bottom);
                    sampler.y0 = sampler.source.left;
                    sampler.w = (sampler.source.bottom - sampler.source.top);
                    sampler.h = (sampler.source.right - sampler.source.left);
                } else {
                    landscape = false;
                    sampler.x0 = sampler.source.top;
                    sampler.y0 = (height - 1 - sampler.source.right);
                    sampler.w = (sampler.source.bottom - sampler.source.top);
                    sampler.h = (sampler.source.right - sampler.source.left);
                }
                // The corner is clamped inside the image, and one is added to the size so the far
                // row and column are included; minX and minY keep the clamped corner.
                sampler.minX = (sampler.x0 = Math.max(0, Math.min(width - 2, sampler.x0)));
                sampler.minY = (sampler.y0 = Math.max(0, Math.min(height - 2, sampler.y0)));
                sampler.w = Math.max(1, Math.min(width - sampler.x0, sampler.w + 1));
                sampler.h = Math.max(1, Math.min(height - sampler.y0, sampler.h + 1));
                sampler.maxX = (sampler.minX + sampler.w);

                sampler.maxY = (sampler.minY + sampler.h);
                sampler.pixels = null;
                try {
                    // shrink the cached block until it fits in memory
                    while ((sampler.pixels == null) && (sampler.w > 3) && (sampler.h > 3))
                    {
                        try {
                            sampler.pixels = new int[sampler.w * sampler.h];
                        }
                        catch (Throwable e) {
                            // Halving keeps the block long along the source direction that output
                            // rows follow. For rotations 0 and 3, h halves until w is at least 16
                            // times h; for 1 and 2, w halves until h exceeds 16 times w. When
                            // either side reaches 3 the loop stops with pixels null.
                            if ((landscape && (sampler.w < 16 * sampler.h)) || (!landscape && (sampler.w * 16 < sampler.h)))
                                sampler.h /= 2;
                            else
                                sampler.w /= 2;
                            sampler.pixels = null;
                        }
                    }

                    // maxX and maxY become the largest corner at which the reduced block still
                    // lies within the clamped square; the block never moves past them later.
                    sampler.maxX -= sampler.w;
                    sampler.maxY -= sampler.h;

                    // A null pixels array makes getRGB throw, and the catch leaves pixels null, so
                    // every sample of this square reads its own 2 by 2 corners.
                    image.getRGB(sampler.pixels, 0, sampler.w, sampler.x0, sampler.y0, sampler.w, sampler.h);
                }
                catch (Throwable e)
                {
                    sampler.pixels = null;
                }
                sampler.scaled = new ViewState();
                // Square bounds in output pixels. stepXs and stepYs turn a map fraction, after >>
                // shift, into a 16.16 source offset across the square. startX and startY are the
                // square's corner as a 16.16 source position in the turned view.
                sampler.scaled.left = (sampler.source.left << shift) / scale;
                sampler.scaled.right = (sampler.source.right << shift) / scale;
                sampler.scaled.top = (sampler.source.top << shift) / scale;
                sampler.scaled.bottom = (sampler.source.bottom << shift) / scale;
                sampler.dw = (sampler.scaled.right - sampler.scaled.left);
                sampler.dh = (sampler.scaled.bottom - sampler.scaled.top);
                sampler.stepXs = ((sampler.dw - 1) * scale);
                sampler.stepYs = ((sampler.dh - 1) * scale);
                sampler.startX = (sampler.scaled.left * scale << 16 - shift);
                sampler.startY = (sampler.scaled.top * scale << 16 - shift);

                int position;
                // Insertion keeps samplers ordered by source.left, and an equal left goes after
                // existing ones.
                for (position = samplers.size() - 1; (position > -1) && (sampler.source.left < ((SquareSampler)samplers.elementAt(position)).source.left); position--) {
                }
                position++;
                samplers.insertElementAt(sampler, position);
            }

            int outRow = 0;
            for (int rowsLeft = outHeight; (rowsLeft > 0) && (!this.owner.app.worker.abortRequested); rowsLeft--) {
                int outCol = 0;
                int byteIndex = 0;
                try {
                    // pending is shared by all segments of this row, so squares are taken left to
                    // right and each is used at most once per row.
                    Enumeration pending = samplers.elements();

                    image.getRGB(lineBuffer, 0, regionWidth, Math.max(0, Math.min(width - 1, rowX >> shift)), Math.max(0, Math.min(height - 1, rowY >> shift)), regionWidth, regionHeight);
                    while (outCol < outWidth) {
                        int copyEnd = outWidth;
                        SquareSampler active = null;

                        // next square that covers this row to the right of the current column
                        try
                        {
                            while (pending.hasMoreElements()) {
                                SquareSampler candidate = (SquareSampler)pending.nextElement();
                                // A square applies when the row lies within its output bounds and
                                // it still reaches right of outCol; copyEnd then stops the plain
                                // copy at its left edge.
                                if ((outRow >= candidate.scaled.top) && (outRow < candidate.scaled.bottom) && (outCol < candidate.scaled.right)) {
                                    copyEnd = candidate.scaled.left;
                                    active = candidate;
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            throw new Exception("enum");
                        }

                        // unwarped pixels up to the square
                        try
                        {
                            // Nearest-sample copy: output column outCol maps to source index
                            // colStart + outCol * colStep, with shift fraction bits.
                            int col = colStart + outCol * colStep;
                            int lastIndex = lineBuffer.length - 1;
                            for (; outCol < copyEnd; outCol++) {
                                int pixel = lineBuffer[Math.max(0, Math.min(lastIndex, col >> shift))];
                                rowBytes[(byteIndex++)] = (byte)(pixel & 0xFF);
                                rowBytes[(byteIndex++)] = (byte)(pixel >> 8 & 0xFF);
                                rowBytes[(byteIndex++)] = (byte)(pixel >> 16 & 0xFF);
                                col += colStep;
                            }

                        }
                        catch (Exception e)
                        {
                            throw new Exception("copy");
                        }

                        // warped pixels inside the square
                        try
                        {
                            if (active != null)
                            {
                                int squareTop = active.scaled.top;
                                int squareLeft = active.scaled.left;
                                int dy = outRow - squareTop;
                                int lastX = active.dw - 1;
                                int lastY = active.dh - 1;
                                int squareWidth = active.dw;
                                // dx starts at 0, or at -squareLeft when the square begins left of
                                // the image, so it advances in step with outCol until the square's
                                // width or the image edge.
                                for (int dx = Math.max(0, -squareLeft); (dx < squareWidth) && (outCol < outWidth); outCol++, dx++)
                                {
                                    int gridX = dx * gridMax / lastX;
                                    int gridY = dy * gridMax / lastY;

                                    int cellX = gridX >> 6;
                                    int cellY = gridY >> 6;
                                    int fracX = gridX & 0x3F;
                                    int fracY = gridY & 0x3F;
                                    int cell00 = cellX + cellY * this.gridSize;
                                    int cell10 = cell00 + 1;
                                    int cell01 = cell00 + this.gridSize;
                                    int cell11 = cell01 + 1;
                                    int w00 = (64 - fracX) * (64 - fracY);
                                    int w10 = fracX * (64 - fracY);
                                    int w01 = (64 - fracX) * fracY;
                                    int w11 = fracX * fracY;
                                    int mapX;
                                    try { mapX = (warpMap[(xMapBase + cell00)] & 0xFF) * w00 + (warpMap[(xMapBase + cell10)] & 0xFF) * w10 + (warpMap[(xMapBase + cell01)] & 0xFF) * w01 + (warpMap[(xMapBase + cell11)] & 0xFF) * w11 >> 4; }

                                    catch (ArrayIndexOutOfBoundsException e)
                                    {
                                        mapX = 65536;
                                    }
                                    int mapY;
                                    try { mapY = (warpMap[(yMapBase + cell00)] & 0xFF) * w00 + (warpMap[(yMapBase + cell10)] & 0xFF) * w10 + (warpMap[(yMapBase + cell01)] & 0xFF) * w01 + (warpMap[(yMapBase + cell11)] & 0xFF) * w11 >> 4; }

                                    catch (ArrayIndexOutOfBoundsException e)
                                    {
                                        mapY = 65536;
                                    }
                                    int offsetX = (mapX >> shift) * active.stepXs;
                                    int offsetY = (mapY >> shift) * active.stepYs;
                                    int srcX;
                                    int srcY;
                                    // The turned-view position maps back to source pixels:
                                    // rotation 3 mirrors both axes against the last row and
                                    // column, and rotations 1 and 2 swap the axes and mirror one.
                                    if (rotation == 0) {
                                        srcX = offsetX + active.startX;
                                        srcY = offsetY + active.startY;
                                    } else if (rotation == 3) {
                                        srcX = lastColFixed - (active.startX + offsetX);
                                        srcY = lastRowFixed - (active.startY + offsetY);
                                    } else if (rotation == 1) {
                                        srcX = lastRowFixed - (active.startY + offsetY);
                                        srcY = active.startX + offsetX;
                                    } else {
                                        srcX = active.startY + offsetY;
                                        srcY = lastColFixed - (active.startX + offsetX);
                                    }
                                    int pixelX = Math.max(0, Math.min(width - 2, srcX >> 16));
                                    int pixelY = Math.max(0, Math.min(height - 2, srcY >> 16));
                                    int subX = srcX >> 10 & 0x3F;
                                    int subY = srcY >> 10 & 0x3F;
                                    int s00 = (64 - subX) * (64 - subY);
                                    int s10 = subX * (64 - subY);
                                    int s01 = (64 - subX) * subY;
                                    int s11 = subX * subY;
                                    // When the cached block lacks the 2 by 2 neighbourhood, it is
                                    // moved to put the pixel near its centre, held within minX to
                                    // maxX and minY to maxY, and read again. A failed read drops
                                    // the cache for all later samples of this square.
                                    if ((active.pixels != null) && ((pixelX < active.x0) || (pixelY < active.y0) || (pixelX > active.x0 + active.w - 2) || (pixelY > active.y0 + active.h - 2)))
                                    {
                                        // move the cached block so that it is centred on the needed pixel
                                        active.x0 = Math.max(active.minX, Math.min(active.maxX, pixelX - active.w / 2));

                                        active.y0 = Math.max(active.minY, Math.min(active.maxY, pixelY - active.h / 2));
                                        try
                                        {
                                            image.getRGB(active.pixels, 0, active.w, active.x0, active.y0, active.w, active.h);
                                        }
                                        catch (Throwable e)
                                        {
                                            active.pixels = null;
                                        }
                                    }
                                    if (active.pixels == null)
                                    {
                                        try {
                                            image.getRGB(corners, 0, 2, pixelX, pixelY, 2, 2);
                                            for (int channel = 0; channel < 20; channel += 8) {
                                                int p00 = corners[0] >> channel & 0xFF; int p10 = corners[1] >> channel & 0xFF;
                                                int p01 = corners[2] >> channel & 0xFF; int p11 = corners[3] >> channel & 0xFF;
                                                rowBytes[(byteIndex++)] = (byte)Math.max(0, Math.min(255, p00 * s00 + p10 * s10 + p01 * s01 + p11 * s11 >> 12)); }

                                        } catch (Throwable e) {
                                            FaceWarpJava.logMessage("imPrc expWrp gtR " + e);
                                            throw new Exception("gtR " + e.getMessage());
                                        }
                                    }
                                    else {
                                        int index = Math.max(0, Math.min(active.w - 2, pixelX - active.x0)) + Math.max(0, Math.min(active.h - 2, pixelY - active.y0)) * active.w;

                                        int p00 = active.pixels[(index + 0)];
                                        int p10 = active.pixels[(index + 1)];
                                        int p01 = active.pixels[(index + active.w)];
                                        int p11 = active.pixels[(index + 1 + active.w)];
                                        try {
                                            for (int channel = 0; channel < 20; channel += 8) {
                                                rowBytes[(byteIndex++)] = (byte)Math.max(0, Math.min(255, (p00 >> channel & 0xFF) * s00 + (p10 >> channel & 0xFF) * s10 + (p01 >> channel & 0xFF) * s01 + (p11 >> channel & 0xFF) * s11 >> 12));
                                            }
                                        }
                                        catch (Throwable e)
                                        {
                                            FaceWarpJava.logMessage("imPrc expWrp aIP " + e);
                                            throw new Exception("aIP " + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            throw new Exception("face " + e.getMessage());
                        }
                    }
                }
                catch (Exception e)
                {
                    // Failures are rethrown with the output column and row for the log.
                    throw new Exception("w=" + Integer.toString(outCol) + " h=" + Integer.toString(outRow) + " " + e.getMessage());
                }

                try
                {
                    writer.writeRow(rowBytes);
                }
                catch (Exception e) {
                    FaceWarpJava.logMessage("putRow: " + e);
                    throw new Exception("putRow: " + e.getMessage());
                }
                outRow++; rowX += rowStepX; rowY += rowStepY;
                progress.setProgress(outRow);
            }

            // After an abort, errors from finish are ignored; otherwise they propagate to the
            // caller.
            if (this.owner.app.worker.abortRequested) {
                try {
                    writer.finish();
                }
                catch (Throwable e)
                {
                }
            } else {
                writer.finish();
            }
            return;
        }
        // no valid warp: write the image unchanged
        for (int rowsLeft = outHeight; (rowsLeft > 0) && (!this.owner.app.worker.abortRequested); rowsLeft--) {
            image.getRGB(lineBuffer, 0, regionWidth, Math.max(0, Math.min(width - 1, rowX >> shift)), Math.max(0, Math.min(height - 1, rowY >> shift)), regionWidth, regionHeight);
            int byteIndex = 0;
            int col = colStart;
            for (int n = outWidth; n > 0; n--) {
                int pixel = lineBuffer[Math.max(0, Math.min(lineBuffer.length - 1, col >> shift))];
                rowBytes[(byteIndex++)] = (byte)(pixel & 0xFF);
                rowBytes[(byteIndex++)] = (byte)(pixel >> 8 & 0xFF);
                rowBytes[(byteIndex++)] = (byte)(pixel >> 16 & 0xFF);
                col += colStep;
            }
            try { writer.writeRow(rowBytes); }
            catch (Exception e) {
                FaceWarpJava.logMessage("putRow: " + e.getMessage());
                throw new Exception("putRow: " + e.getMessage()); }
            rowX += rowStepX; rowY += rowStepY;
            // Progress runs from 0 to outHeight - 1, matching progressTotal.
            progress.setProgress(outHeight - rowsLeft);
        }
        if (this.owner.app.worker.abortRequested)
            try {
                writer.finish();
            } catch (Throwable e) {
            }
        else
            writer.finish();
    }
}
