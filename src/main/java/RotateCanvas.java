/*
 * Shows the source image four times around the screen centre, each copy turned by a different
 * multiple of 90 degrees and labelled with a locale string, and turns a key press into a rotation
 * index on the shared worker. The constructor stores the image and builds a scaled copy through
 * updateScale, which runs again on every size change; paint draws only from that scaled copy.
 * handleKey writes rotation and flags on app.worker and neither repaints nor changes screens
 * itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class RotateCanvas extends Screen
{
    private FaceWarpJava app;
    private Image sourceImage;
    /**
     * Copy of sourceImage sized to about a third of the shorter canvas side; paint reads only this
     * copy, so it is null until updateScale succeeds.
     */
    private Image scaledImage;
    
    public RotateCanvas(AppCanvas appCanvas, Image image)
    {
        canvas = appCanvas;
        commands = new Node();
        
        app = appCanvas.app;
        sourceImage = image;
        scaledImage = null;
        
        // Has to come after canvas and app are set, because updateScale reads the canvas size and
        // hands app.worker to the scaler.
        updateScale();
    }
    
    protected void paint(Graphics g)
    {
        try
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

            g.setColor(255, 255, 255);

            g.setFont(app.defaultFont);
            int anchorX = canvas.getWidth() / 2;
            int anchorY = canvas.getHeight() / 2;

            int fontWidth = app.defaultFont.charWidth('8');
            int fontHeight = app.defaultFont.getHeight();

            int halfSize = scaledImage.getWidth() / 2;
            // Each copy is pushed out from the centre by at least half the image, and far enough
            // to leave room for labels: four digit widths sideways, two digit widths plus one line
            // vertically. For example halfSize 40 and a digit 6 pixels wide give offsetX max(40,
            // 24) = 40.
            int offsetX = Math.max(halfSize, fontWidth * 4);
            int offsetY = Math.max(halfSize, fontWidth * 2 + fontHeight);

            // Unrotated copy above the centre: its bottom edge sits offsetY above anchorY, and the
            // label is bottom-anchored one font height lower so it lands just under the image.
            g.drawRegion(scaledImage,
                         0, 0, scaledImage.getWidth(), scaledImage.getHeight(),
                         Sprite.TRANS_NONE, anchorX - halfSize, anchorY -offsetY - scaledImage.getHeight(),
                         Graphics.TOP | Graphics.LEFT);
            
            g.drawString(app.locale.getText(44), anchorX, anchorY - offsetY + fontHeight,
                         Graphics.BOTTOM | Graphics.HCENTER);
            
            // With TRANS_ROT90 the drawn width is the source height, so this copy's left edge
            // starts offsetX right of centre.
            g.drawRegion(scaledImage,
                         0, 0, scaledImage.getWidth(), scaledImage.getHeight(),
                         Sprite.TRANS_ROT90, anchorX + offsetX, anchorY - halfSize,
                         Graphics.TOP | Graphics.LEFT);

            g.drawString(app.locale.getText(45), anchorX + offsetX - fontWidth * 2,
                         anchorY + fontHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
            
            g.drawRegion(scaledImage,
                         0, 0, scaledImage.getWidth(), scaledImage.getHeight(),
                         Sprite.TRANS_ROT180, anchorX - halfSize, anchorY + offsetY,
                         Graphics.TOP | Graphics.LEFT);

            g.drawString(app.locale.getText(46), anchorX, anchorY + offsetY - fontHeight,
                         Graphics.TOP | Graphics.HCENTER);
            
            // The drawn width here is also the source height, so subtracting it puts this copy's
            // right edge offsetX left of centre.
            g.drawRegion(scaledImage,
                         0, 0, scaledImage.getWidth(), scaledImage.getHeight(),
                         Sprite.TRANS_ROT270, anchorX - offsetX - scaledImage.getHeight(), anchorY - halfSize,
                         Graphics.TOP | Graphics.LEFT);

            g.drawString(app.locale.getText(47), anchorX - offsetX + fontWidth * 2,
                         anchorY + fontHeight / 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        catch (Throwable error)
        {
            FaceWarpJava.logMessage("rotCanv paint " + error);
        }
    }

    protected void handleKey(int keyCode)
    {
        try
        {
            // Digit keys and game actions map the same way, each picking the copy drawn in that
            // direction: up 0, left 1, right 2, down 3. Digits are tested first, so a key that is
            // both a digit and a game action resolves by its digit.
            if (keyCode == Canvas.KEY_NUM2) app.worker.rotation = 0;
            
            else if (keyCode == Canvas.KEY_NUM6) app.worker.rotation = 2;
            
            else if (keyCode == Canvas.KEY_NUM8) app.worker.rotation = 3;
            
            else if (keyCode == Canvas.KEY_NUM4) app.worker.rotation = 1;
            
            else if (canvas.getGameAction(keyCode) == Canvas.UP) app.worker.rotation = 0;
            
            else if (canvas.getGameAction(keyCode) == Canvas.RIGHT) app.worker.rotation = 2;
            
            else if (canvas.getGameAction(keyCode) == Canvas.DOWN) app.worker.rotation = 3;
            
            else if (canvas.getGameAction(keyCode) == Canvas.LEFT) app.worker.rotation = 1;
            
            else if (keyCode == -11)
            {
                // This key sets both cancel flags instead of a rotation, so rotation keeps its
                // previous value.
                app.worker.pendingCancel = true;
                app.worker.abortRequested = true;
            }
            
            // Reached after any key that threw nothing, including keys that matched no branch, for
            // which rotation is left unchanged.
            app.worker.active = true;
        }
        catch (Throwable error)
        {
        }
    }

    protected void onSizeChanged(int width, int height)
    {
        updateScale();
        canvas.repaint();
    }

    private void updateScale()
    {
        try
        {
            // Target is a third of the shorter side, and the factor passed is the longer source
            // side over that target in 1/512 units, matching the 9 that follows. E.g. a 240x320
            // canvas gives 80, and a 160x120 image gives (160<<9)/80 = 1024, i.e. 2.0.
            int size = Math.min(canvas.getWidth(), canvas.getHeight()) / 3;

            int maxWidth = Math.max(sourceImage.getWidth(), sourceImage.getHeight());
            // Cleared first so a failed scale, including division by zero when the canvas is under
            // three pixels across, leaves null rather than the previous copy; paint then throws
            // and logs instead of drawing.
            scaledImage = null;
            scaledImage = ImageScaler.scale(sourceImage, 0,
                                            (maxWidth << 9) / size, 9, app.worker);
        }
        catch (Throwable error)
        {
        }
    }
}
