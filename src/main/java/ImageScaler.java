import javax.microedition.lcdui.Image;

/**
 * Scales and turns a picture. scale is the source step per output pixel in fixed point with shift
 * fraction bits (512 with shift 9 is 1:1, 1024 halves). The rotations walk the picture as
 * ImageWarpProcessor.writeWarpedImage does: 0 as is, 3 upside down, 2 a quarter turn clockwise
 * and 1 a quarter turn counter-clockwise; 1 and 2 swap width and height.
 */
final class ImageScaler
{
    /**
     * Returns the scaled picture, or null when the worker's abortRequested stopped it.
     */
    public static Image scale(Image image, int rotation, int scale, int shift, Worker worker)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        boolean turned = rotation == 1 || rotation == 2;
        // At least one pixel is kept in each direction. For example, width 640 at scale 1024 with
        // shift 9 gives 640 * 512 / 1024 = 320.
        int outWidth = Math.max(1, ((turned ? height : width) << shift) / scale);
        int outHeight = Math.max(1, ((turned ? width : height) << shift) / scale);
        // Each output row is read from one source row (rotations 0 and 3) or one source column
        // (rotations 1 and 2), from its far end where the rotation mirrors it.
        int[] line = new int[turned ? height : width];
        int[] pixels = new int[outWidth * outHeight];
        int out = 0;
        for (int row = 0; row < outHeight; row++)
        {
            if (worker.abortRequested)
            {
                return null;
            }
            // Rotations 1 and 3 take the source rows or columns in reverse order.
            int across = (rotation == 1 || rotation == 3 ? outHeight - 1 - row : row) * scale >> shift;
            if (turned)
            {
                // across can reach the edge through rounding, so it is clamped to the last column;
                // the row case below does the same with the last row.
                image.getRGB(line, 0, 1, Math.min(width - 1, across), 0, 1, height);
            }
            else
            {
                image.getRGB(line, 0, width, 0, Math.min(height - 1, across), width, 1);
            }
            for (int col = 0; col < outWidth; col++)
            {
                int along = (rotation == 2 || rotation == 3 ? outWidth - 1 - col : col) * scale >> shift;
                // Rotations 2 and 3 read the line from its far end. The clamp keeps a rounded step
                // inside it.
                pixels[out++] = line[Math.min(line.length - 1, along)];
            }
        }
        return Image.createRGBImage(pixels, outWidth, outHeight, false);
    }
}
