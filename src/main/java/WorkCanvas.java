/*
 * Paints a full-screen status view on the shared canvas: a logo image with a short caption, or a
 * message word-wrapped and centred on black, either one optionally with a progress bar. show()
 * sets the style bits, message and logo, adds or removes the menu command and makes the screen
 * current; a caller then sets progressTotal and calls setProgress to move the bar. layoutBar()
 * derives the bar height and right edge from the canvas size at construction and on size change.
 * paint() re-places the bar's left edge and top for the current layout, and setProgress repaints
 * just that rectangle.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WorkCanvas extends Screen
{
    private Font smallFont;
    private Font mediumFont;
    private Font boldFont;
    public String message;
    public Image logo;
    /**
     * True while paint runs; setProgress then skips its own repaint request.
     */
    private boolean painting;
    /**
     * A value of -1 hides the bar: it is drawn only when progressTotal is above zero and
     * progressValue is zero or more.
     */
    public int progressTotal;
    public int progressValue;
    /**
     * Style bits: 2 adds the menu command in show(), 4 stacks the logo above a centred caption, 8
     * frames the wrapped message in a box.
     */
    public int flags;

    /**
     * barHeight and barRight come from layoutBar; barX and barY are rewritten by paint whenever
     * the bar is drawn, and setProgress repaints with the last values.
     */
    private int barY, barHeight, barX, barRight;

    public WorkCanvas(AppCanvas v)
    {
        canvas = v;
        commands = new Node();
        message = null;
        logo = null;
        painting = false;
        progressTotal = -1;
        progressValue = -1;
        flags = 0;
        // Each font request falls back to the default font when the platform throws
        // IllegalArgumentException for that face, style and size.
        try
        {
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        catch (IllegalArgumentException e)
        {
            smallFont = Font.getDefaultFont();
        }
        try
        {
            mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        catch (IllegalArgumentException e)
        {
            mediumFont = Font.getDefaultFont();
        }
        try
        {
            boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }
        catch (IllegalArgumentException e)
        {
            boldFont = Font.getDefaultFont();
        }
        // Needs canvas assigned above, since it reads the canvas width and height.
        layoutBar();
    }

    protected void paint(Graphics g)
    {
        try
        {
            painting = true;
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            // One local copy keeps the null checks and the drawing on the same string even if
            // message changes during the paint.
            String s = message;
            g.setColor(0, 0, 0);
            if (logo != null)
            {
                int logoX;
                // Without bit 4 a caption shares the row, so the logo sits at x = 8; otherwise it
                // is centred horizontally.
                if (s != null && (flags & 4) == 0)
                {
                    logoX = 8;
                }
                else
                {
                    logoX = (w - logo.getWidth()) / 2;
                }
                int logoY;
                // With bit 4 the logo's bottom edge rests on the vertical centre, leaving the
                // lower half for the caption; e.g. h = 320 and a 100-pixel logo give y = 60,
                // against 110 when centred.
                if ((flags & 4) > 0)
                {
                    logoY = h / 2 - logo.getHeight();
                }
                else
                {
                    logoY = (h - logo.getHeight()) / 2;
                }
                // Only the four bands around the logo are filled black, so the logo's own area is
                // not painted twice; a failure here is ignored so the logo is still drawn.
                try
                {
                    g.fillRect(0, 0, w, logoY);
                    g.fillRect(0, logoY, logoX, logo.getHeight());
                    g.fillRect(logoX + logo.getWidth(), logoY, w - logoX - logo.getWidth(),
                            logo.getHeight());
                    g.fillRect(0, logoY + logo.getHeight(), w, h - logoY - logo.getHeight());
                }
                catch (Throwable t)
                {
                }
                g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
                if (s != null)
                {
                    int maxW = w;
                    // The side-by-side caption starts at x = 50, so 50 pixels come off the usable
                    // width.
                    if ((flags & 4) == 0)
                    {
                        maxW -= 50;
                    }
                    Font rf;
                    // Takes the largest of the three fonts whose width fits; the small font is
                    // used even if the text is still wider.
                    if (boldFont.stringWidth(s) <= maxW)
                    {
                        rf = boldFont;
                    }
                    else if (mediumFont.stringWidth(s) <= maxW)
                    {
                        rf = mediumFont;
                    }
                    else
                    {
                        rf = smallFont;
                    }
                    g.setFont(rf);
                    g.setColor(255, 255, 255);
                    if ((flags & 4) == 0)
                    {
                        // The caption's bottom sits a third of a bar height above barY as it
                        // stands before the progress block below updates it.
                        g.drawString(s, 50, barY - barHeight / 3, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else
                    {
                        // Centred one line height below the middle, under the logo whose bottom is
                        // at h / 2.
                        g.drawString(s, w / 2, h / 2 + rf.getHeight(), Graphics.TOP
                                | Graphics.HCENTER);
                    }
                }
            }
            else if (s != null)
            {
                // Wrapped lines may use 90% of the width, e.g. 216 of 240 pixels; bold is kept
                // only if the whole message fits one line, otherwise every line uses the medium
                // font.
                int maxW = w - w / 10;
                Font rf;
                if (boldFont.stringWidth(s) <= maxW)
                {
                    g.setFont(boldFont);
                    rf = boldFont;
                }
                else
                {
                    g.setFont(mediumFont);
                    rf = mediumFont;
                }
                Vector lines = new Vector();
                String rest = null;
                String prev = null;
                int hs = 0;
                int lastPos = -1;
                int len = s.length();
                // Break the message into lines that fit the width, splitting at spaces
                // or inside a word that is too long on its own
                for (int np = 0; np < len; np = hs)
                {
                    do
                    {
                        prev = rest;
                        lastPos = np;
                        np++;
                        while (np < len && s.charAt(np) != ' ')
                            np++;
                        rest = s.substring(hs, np);
                    }
                    while (rf.stringWidth(rest) < maxW && np < len);
                    // The whole remaining text fits, which only happens once np has reached the
                    // end; hs jumps past it.
                    if (rf.stringWidth(rest) < maxW)
                    {
                        lines.addElement(rest);
                        hs = np + 1;
                    }
                    else if (prev == null)
                    {
                        // Even the first word is too wide, so it is split by characters: they are
                        // added until the width reaches maxW, then the last is dropped if text
                        // remains and more than one was taken, so each line holds at least one
                        // character and the loop always advances.
                        int j = hs;
                        StringBuffer sb = new StringBuffer();
                        sb.append(s.charAt(j++));
                        while (j < len && rf.stringWidth(sb.toString()) < maxW)
                        {
                            sb.append(s.charAt(j++));
                        }
                        if (j < len && sb.length() > 1)
                        {
                            sb.deleteCharAt(sb.length() - 1);
                            j--;
                        }
                        lines.addElement(sb.toString());
                        hs = j;
                    }
                    else
                    {
                        // Otherwise the last candidate that fitted becomes the line and the next
                        // one starts after the space at lastPos.
                        lines.addElement(prev);
                        hs = lastPos + 1;
                    }
                    // Cleared so the next line's first pass sees prev as null.
                    rest = null;
                }
                int hListItem = rf.getHeight();
                // Top of a vertically centred block; it goes negative when the lines are taller
                // than the screen.
                int sy = (h - hListItem * lines.size()) / 2;
                // Without bit 8 the whole screen is cleared; with it everything outside a box is
                // cleared, the box reaching one line height above and below the text and inset by
                // a quarter of the side margin, e.g. (240 - 216) / 4 = 6 pixels, then filled dark
                // red with a two-tone one-pixel edge.
                if ((flags & 8) == 0)
                {
                    g.fillRect(0, 0, w, h);
                }
                else
                {
                    g.fillRect(0, 0, w, sy - hListItem);
                    int borderW = (w - maxW) / 4;
                    g.fillRect(0, sy - hListItem, borderW, h - (sy - hListItem) * 2);
                    g.fillRect(w - borderW, sy - hListItem, borderW, h - (sy - hListItem) * 2);
                    g.fillRect(0, h - (sy - hListItem), w, sy - hListItem);
                    int si = sy - hListItem;
                    g.setColor(32, 0, 0);
                    g.fillRect(borderW + 2, si + 2, w - borderW * 2 - 4, h - si * 2 - 4);
                    g.setColor(148, 56, 10);
                    g.fillRect(borderW, si, w - borderW * 2, 1);
                    g.fillRect(borderW, si + 1, 1, h - si * 2 - 1);
                    g.fillRect(w - borderW - 2, si + 2, 1, h - si * 2 - 4);
                    g.fillRect(borderW + 2, h - si - 2, w - borderW * 2 - 3, 1);
                    g.setColor(32, 0, 0);
                    g.fillRect(borderW + 1, si + 1, w - borderW * 2 - 1, 1);
                    g.fillRect(borderW + 1, si + 2, 1, h - si * 2 - 2);
                    g.fillRect(w - borderW - 1, si + 2, 1, h - si * 2 - 3);
                    g.fillRect(borderW + 1, h - si - 1, w - borderW * 2 - 1, 1);
                }
                g.setColor(255, 255, 255);
                Enumeration e = lines.elements();
                while (e.hasMoreElements())
                {
                    String s2 = (String) e.nextElement();
                    g.drawString(s2, w / 2, sy, Graphics.HCENTER | Graphics.TOP);
                    sy += hListItem;
                }
            }
            else
            {
                g.fillRect(0, 0, w, h);
            }
            // The bar needs a message as well as a positive total and a non-negative value.
            if (s != null && progressTotal > 0 && progressValue >= 0)
            {
                // With a logo the bar starts at x = 50 just above the centre, as in layoutBar;
                // without one it starts at w / 15, 10 pixels below the centre.
                if (logo != null)
                {
                    barX = 50;
                    barY = h / 2 - barHeight - 25;
                }
                else
                {
                    barX = w / 15;
                    barY = h / 2 + 10;
                }
                // The filled end scales linearly with progress; e.g. barX = 50, barRight = 223 and
                // a value of 1 of 2 give 50 + 173 / 2 = 136 in integer maths.
                int barMidX = barX + (barRight - barX) * progressValue / progressTotal;
                // Filled part left of barMidX in orange, remainder in grey; either is skipped when
                // it would be empty.
                if (barMidX > barX)
                {
                    g.setColor(228, 86, 10);
                    g.fillRect(barX, barY, barMidX - barX, barHeight);
                }
                if (barMidX < barRight)
                {
                    g.setColor(48, 48, 48);
                    g.fillRect(barMidX, barY, barRight - barMidX, barHeight);
                }
            }
        }
        catch (Throwable t)
        {
            // Errors are only logged, and painting is cleared after the try so a failed paint does
            // not block later setProgress repaints.
            FaceWarpJava.logMessage("WorkCanv paint: " + t);
        }
        painting = false;
    }

    public void setProgress(int value)
    {
        progressValue = value;
        if (!painting)
        {
            // Asks for a repaint of just the bar rectangle from the last layout.
            canvas.repaint(barX, barY, barRight - barX, barHeight);
        }
    }

    private void layoutBar()
    {
        // Example: a 240 x 320 canvas gives barHeight 21, barY 160 - 21 - 25 = 114 and barRight
        // 239 - 16 = 223.
        barHeight = canvas.getHeight() / 15;
        barY = canvas.getHeight() / 2 - barHeight - 25;
        barX = 0;
        barRight = canvas.getWidth() - 1 - canvas.getWidth() / 15;
    }

    protected void handleKey(int c)
    {
        try
        {
            // Key code -11 ends the app if it has not started; otherwise it raises abort and
            // cancel on the worker and sets active so its loop handles them. Any error is ignored.
            if (c == -11)
            {
                if (!canvas.app.started)
                {
                    canvas.app.destroyApp(false);
                    canvas.app.notifyDestroyed();
                }
                else
                {
                    canvas.app.worker.abortRequested = true;
                    canvas.app.worker.pendingCancel = true;
                    canvas.app.worker.active = true;
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    protected void onLeave()
    {
        // Drops the references to the logo and message; show() sets both again.
        logo = null;
        message = null;
    }

    protected void onEnter()
    {
    }

    protected void onSizeChanged(int w, int h)
    {
        // Bar geometry depends on canvas size, so it is recomputed before a full repaint.
        layoutBar();
        canvas.repaint();
    }

    public void show(String msg, Image img, int stl)
    {
        flags = stl;
        if ((stl & 2) > 0)
        {
            addCommand(canvas.app.cmdMenu);
        }
        else
        {
            removeCommand(canvas.app.cmdMenu);
        }
        // Progress is hidden again on every show(); callers set progressTotal and call setProgress
        // afterwards.
        canvas.app.clearPending();
        progressTotal = -1;
        progressValue = -1;
        message = msg;
        logo = img;
        painting = false;
        canvas.setScreen(this);
    }
}
