import javax.microedition.lcdui.Image;

/**
 * Holds one menu entry's text, hint, icon and selection state.
 */
final class MenuItem
{
    public String label;
    public String hint;
    public Image icon;
    public boolean selected;
}
