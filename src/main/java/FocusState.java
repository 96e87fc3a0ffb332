/**
 * Background loader of the thumbnail browser's thumbnails. After each refresh of its browser
 * (requested), and once at its start for the page the browser opened on, it loads the thumbnails
 * still pending on the visible page and in the rows around it, repainting after each; held is set
 * while it loads. It ends when the browser is left or the worker stops.
 */
final class FocusState extends Thread
{
    private FaceWarpJava app;
    private ThumbnailBrowser browser;
    public boolean loading;
    public boolean held;
    public boolean requested;

    FocusState(FaceWarpJava app, ThumbnailBrowser browser)
    {
        this.app = app;
        this.browser = browser;
        loading = false;
        held = false;
        // The browser's first refresh came before its loader, so the first pass is asked for here.
        requested = true;
    }

    public void run()
    {
        // The loader stops once another canvas takes the browser's place or the worker stops. A
        // loader whose browser was replaced never loads into it again.
        while (app.thumbsCanvas == browser && app.worker.running)
        {
            if (!requested)
            {
                try
                {
                    // It polls every 20 ms for the next refresh, because nothing wakes it.
                    sleep(20);
                }
                catch (InterruptedException e)
                {
                }
                continue;
            }
            requested = false;
            // A refresh sets worker.stopThumbnails to stop the pass before; this pass starts
            // afresh.
            app.worker.stopThumbnails = false;
            held = true;
            // pendingTasks and held are restored in the finally block, so a failing thumbnail
            // never leaves the task counted.
            app.pendingTasks++;
            try
            {
                // The visible page first, then the rows around it that refresh marked.
                for (int i = 0; i < browser.cells.length; i++)
                {
                    load(browser.cells[i]);
                }
                MenuItem[] entries = browser.entries;
                // The pass starts COLS entries before the first visible one.
                int first = browser.firstIndex - ThumbnailBrowser.COLS;
                for (int n = 0; entries != null && n < Math.min(ThumbnailBrowser.PREFETCH, entries.length); n++)
                {
                    // Adding the length keeps the index non-negative when first is below zero. For
                    // example, with 10 entries and first at -3, the pass starts at entry 7 and
                    // wraps past the end.
                    load(entries[(first + n + entries.length) % entries.length]);
                }
            }
            catch (Throwable e)
            {
                FaceWarpJava.logMessage("focus " + e);
            }
            finally
            {
                app.pendingTasks--;
                held = false;
            }
        }
    }

    private void load(MenuItem item)
    {
        // Each thumbnail checks the stop flag again, so a newer refresh cuts this pass short
        // between two thumbnails rather than after the page.
        if (item != null && item.thumbPending && !app.worker.stopThumbnails && app.thumbsCanvas == browser)
        {
            browser.loadThumb(item);
            browser.requestRepaint();
        }
    }
}
