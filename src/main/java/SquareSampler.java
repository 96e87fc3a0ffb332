/**
 * One warped square while ImageWarpProcessor.writeWarpedImage writes a picture: the square in
 * source and in output pixels, and a cached block of source pixels that follows the sampling.
 */
final class SquareSampler
{
    /**
     * Both squares are ViewState, the type that ImageTest fills with left, right, top and bottom
     * for a warp square.
     */
    public ViewState source;
    public ViewState scaled;
    public int[] pixels;
    public int x0;
    public int y0;
    public int w;
    public int h;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int dw;
    public int dh;
    public int stepXs;
    public int stepYs;
    public int startX;
    public int startY;
}
