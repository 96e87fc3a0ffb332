/**
 * A face box or warp square in picture pixels, from left to right and top to bottom, with the
 * face search's score; -1 marks a detection dropped as an overlap.
 */
final class ViewState
{
    int left = 0;
    int right = 24;
    int top = 0;
    int bottom = 24;
    int score = -1;

    public ViewState()
    {
    }

    /**
     * Returns a separate copy so changes to it do not touch this state.
     */
    public ViewState copy()
    {
        ViewState c = new ViewState();
        c.left = this.left;
        c.right = this.right;
        c.top = this.top;
        c.bottom = this.bottom;
        c.score = this.score;
        return c;
    }
}
