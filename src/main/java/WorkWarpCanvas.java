/*
 * Progress screen that shows a scaled, rotated copy of an image in the lower part of the canvas, a
 * locale heading above it and a progress bar between the two. The constructor picks three fonts,
 * scales the image using the rotation held by app.warpCanvas, then calls updateLayout, which
 * computes the centre, heading baseline and bar rectangle that paint uses. Callers report progress
 * against total through setProgress; the public bar fields and the painting flag let it repaint
 * just the bar. A key code of -11 sets the abort and cancel flags on the shared worker.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WorkWarpCanvas extends Screen
{
    private Font smallFont;
    private Font mediumFont;
    private Font largeFont;
    
    private Image warpedImage;
    
    private int centerX;
    private int centerY;
    private int textY;
    
    /**
     * True while paint runs; setProgress checks it and asks for no bar repaint during a paint.
     */
    private boolean painting;

    /**
     * total starts at 1 so the first paint draws an empty grey bar rather than the all-black bar
     * used when total is 0 or less.
     */
    public int total;
    public int progress;

    /**
     * Bar rectangle in canvas pixels, set by updateLayout and read by paint and setProgress.
     */
    public int barLeft;
    public int barRight;
    public int barTop;
    public int barHeight;
    
    public WorkWarpCanvas(AppCanvas appCanvas, Image image)
    {
        canvas = appCanvas;
        commands = new Node();
        total = 1;
        progress = 0;
        
        textY = centerX = centerY = 0;
        
        // Each font falls back to the default font if the platform rejects the requested face,
        // style and size.
        try
        {
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        catch (IllegalArgumentException error)
        {
            smallFont = Font.getDefaultFont();
        }

        try
        {
            mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        catch (IllegalArgumentException error)
        {
            mediumFont = Font.getDefaultFont();
        }

        try
        {
            largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }
        catch (IllegalArgumentException error)
        {
            largeFont = Font.getDefaultFont();
        }

        warpedImage = null;
        
        try
        {
            int sourceWidth;
            int sourceHeight;
            
            // rotations 1 and 2 swap the image's width and height
            if (canvas.app.warpCanvas.rotation == 1 ||
                canvas.app.warpCanvas.rotation == 2)
            {
                sourceWidth = image.getHeight();
                sourceHeight = image.getWidth();
            }
            else
            {
                sourceWidth = image.getWidth();
                sourceHeight = image.getHeight();
            }
            
            // The larger ratio wins: image width against three quarters of the canvas width, and
            // height against half the canvas height, both in 1/512 units. E.g. a 300x400 image on
            // 240x320 gives max((300<<9)*4/720, (400<<9)*2/320) = max(853, 1280) = 1280, so height
            // decides.
            int size = Math.max(
              ((sourceWidth << 9) * 4) / (canvas.getWidth() * 3),
              ((sourceHeight << 9) * 2) / canvas.getHeight());
                
            warpedImage = ImageScaler.scale(image, canvas.app.warpCanvas.rotation, size, 9,
                                            canvas.app.worker);
        }
        catch (Throwable error)
        {
            // On failure the screen still works: paint fills the whole screen black and
            // updateLayout lays out around a third of the canvas height.
            warpedImage = null;
            FaceWarpJava.logMessage("workWarpCanv constructor " + error);
        }
        
        // Needs warpedImage settled first, since the heading and bar positions depend on its
        // height.
        updateLayout();
    }

    protected void paint(Graphics g)
    {
        try
        {
            painting = true;
            
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            g.setColor(0, 0, 0);
            
            if (warpedImage == null) g.fillRect(0, 0, canvasWidth, canvasHeight);
            else
            {
                int imageX = centerX - warpedImage.getWidth() / 2;
                int imageY = centerY - warpedImage.getHeight() / 2;
                
                try
                {
                    // Fills every area except the bar and the image, so those two are painted
                    // once, by the bar code and drawImage below. The inner try keeps drawImage
                    // running even if one of these fills throws.
                    g.fillRect(0, 0, canvasWidth, barTop);
                    g.fillRect(0, barTop, barLeft, barHeight);
                    g.fillRect(barRight, barTop, canvasWidth - barRight, barHeight);
                    g.fillRect(0, barTop + barHeight, canvasWidth, imageY - barTop - barHeight);
                    g.fillRect(0, imageY, imageX, warpedImage.getHeight());
                    g.fillRect(imageX + warpedImage.getWidth(), imageY,
                               canvasWidth - imageX - warpedImage.getWidth(), warpedImage.getHeight());
                    g.fillRect(0, imageY + warpedImage.getHeight(), canvasWidth,
                               canvasHeight - imageY - warpedImage.getHeight());
                }
                catch (Throwable error)
                {
                }
                g.drawImage(warpedImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(255, 255, 255);

            String text = canvas.app.locale.getText(11);
            // Uses the largest font whose heading fits the canvas width, down to the small font,
            // which is used even if it does not fit.
            if (largeFont.stringWidth(text) <= canvasWidth) g.setFont(largeFont);
            else if (mediumFont.stringWidth(text) <= canvasWidth) g.setFont(mediumFont);
            else g.setFont(smallFont);
            g.drawString(text, centerX, textY, Graphics.HCENTER | Graphics.BOTTOM);

            // With a total of zero or less, or a negative progress, the whole bar is shown plain
            // black.
            if (total <= 0 || progress < 0)
            {
                g.setColor(0, 0, 0);
                g.fillRect(barLeft, barTop, barRight - barLeft, barHeight);
            }
            else
            {
                // Maps progress onto the bar span; e.g. barLeft 16, barRight 223 and progress 3 of
                // 10 give 16 + 207*3/10 = 78, so 62 pixels of orange and grey for the rest. At
                // progress 0 only grey is drawn, at progress equal to total only orange.
                int filledWidth = barLeft + (barRight - barLeft) * progress / total;

                if (filledWidth > barLeft)
                {
                    g.setColor(228, 86, 10);
                    g.fillRect(barLeft, barTop, filledWidth - barLeft, barHeight);
                }

                if (filledWidth < barRight)
                {
                    g.setColor(48, 48, 48);
                    g.fillRect(filledWidth, barTop, barRight - filledWidth, barHeight);
                }
            }
            
            painting = false;
        }
        catch (Throwable error)
        {
            FaceWarpJava.logMessage("workWarpCanv paint " + error);
        }
    }

    public void setProgress(int _progress)
    {
        progress = _progress;
        // Repaints only the bar rectangle.
        if (!painting) canvas.repaint(barLeft, barTop, barRight - barLeft, barHeight);
    }
    
    protected void handleKey(int keyCode)
    {
        try
        {
            if (keyCode == -11)
            {
                // Sets the same three worker fields as this key does on the rotation screen; every
                // other key is ignored here.
                canvas.app.worker.abortRequested = true;
                canvas.app.worker.pendingCancel = true;
                canvas.app.worker.active = true;
            }
        }
        catch (Throwable error)
        {
        }
    }

    protected void onLeave()
    {
    }
    
    protected void onEnter()
    {
    }

    protected void onSizeChanged(int width, int height)
    {
        updateLayout();
        canvas.repaint();
    }

    private void updateLayout()
    {
        try
        {
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();
            centerX = canvasWidth / 2;
            // The image centre sits at two thirds of the height, leaving the upper part for the
            // heading and the bar.
            centerY = canvas.getHeight() * 2 / 3;

            // The bar is inset by a fifteenth of the width on each side, with barRight one pixel
            // further in, and is a fifteenth of the height tall.
            barLeft = canvasWidth / 15;
            barRight = canvasWidth - 1 - barLeft;
            barHeight = canvasHeight / 15;

            int textHeight;

            if (warpedImage == null) textHeight = canvasHeight / 3;
            else textHeight = warpedImage.getHeight();
            
            // The heading baseline goes three quarters of the image height above the centre, a
            // quarter image height above the image top, but no higher than an eighth of the
            // screen.
            textY = Math.max(canvasHeight / 8, centerY - textHeight * 3 / 4);

            // The bar is centred in the gap between baseline and image top, and kept at least one
            // pixel below the baseline when that gap is too small. E.g. 240x320 with a 128-pixel
            // image: centerY 213, textY max(40, 117) = 117, barHeight 21, image top 149, so barTop
            // = 117 + (149-117-21)/2 = 122.
            barTop = Math.max(textY + 1, textY + (centerY - textHeight / 2 - textY - barHeight) / 2);
        }
        catch (Throwable error)
        {
            FaceWarpJava.logMessage("workWarpCanv updAnch " + error);
        }
    }
}
