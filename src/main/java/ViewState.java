/**
 * Scroll, anchor and selection state of a view; -1 means nothing selected.
 */
final class ViewState
{
    int scrollX = 0;
    int scrollY = 24;
    int anchorX = 0;
    int anchorY = 24;
    int selectedIndex = -1;

    public ViewState()
    {
    }

    /**
     * Returns a separate copy so changes to it do not touch this state.
     */
    public ViewState copy()
    {
        ViewState c = new ViewState();
        c.scrollX = this.scrollX;
        c.scrollY = this.scrollY;
        c.anchorX = this.anchorX;
        c.anchorY = this.anchorY;
        c.selectedIndex = this.selectedIndex;
        return c;
    }
}
