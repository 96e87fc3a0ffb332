import javax.microedition.lcdui.Image;

/**
 * Holds one browser entry's folder, name, icon and whether its thumbnail is still to be loaded.
 */
final class MenuItem
{
    public String folder;
    public String name;
    public Image icon;
    public boolean thumbPending;
}
