/*
 * Shows pictures as a two-by-two grid of thumbnails, listed either from file-system folders (plus
 * a mirrored memory-card folder for some picture paths) or from record stores whose names end in
 * "jpg". The entries array holds every listed item, and cells holds the four visible ones starting
 * at firstIndex, with selected indexing into cells. handleKey only sets worker flags or queues
 * game actions, while moveSelection, pageForward and pageBackward shift the window and mark it
 * dirty. refresh then refills cells, gives placeholder icons to up to eight entries around the
 * page and loads at most one pending thumbnail per call. computeLayout must run before any
 * listing, because the placeholder icons and the thumbnail scaling depend on its sizes.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class ThumbnailBrowser extends Screen {
    /**
     * Fixed-point fraction bits, so 1 << 9 = 512 stands for a ratio of 1.0 in scaleImage and
     * computeLayout.
     */
    static final int SCALE_SHIFT = 9;
    private static final String FID_THUMB_NOT_FOUND = "noThumb.png";
    private static final String FID_FOLDER_PARENT = "folderBack.png";
    private static final String FID_FOLDER = "folder.png";
    private static final String FID_FILE_UNKNOWN = "unknown.png";
    /**
     * Columns per grid row; paging moves firstIndex by one row, so it stays a multiple of this.
     */
    static final int COLS  = 2;
    /**
     * Visible cells: indices 0 and 1 are the top row and 2 and 3 the bottom row, matching the
     * centre pairs in cellCoords.
     */
    private static final int PAGE_SIZE = 4;
    /**
     * Number of entries, from one row above the page to one row below it, that refresh gives
     * placeholder icons to and paging keeps cached.
     */
    static final int PREFETCH  = 8;
    /**
     * Used as pixel padding around and between the two header text rows, not as a row count.
     */
    private static final int TOP_BAR_ROWS = 3;
    private FaceWarpJava owner;
    /**
     * Its held flag makes refresh stop thumbnail loads, and refresh sets its requested flag after
     * each rebuild; a null value is tolerated.
     */
    public FocusState focus;
    /**
     * Index into cells (0 to 3), not into entries; clampSelection keeps firstIndex + selected
     * inside entries.
     */
    private int selected;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Centre x and y of each visible cell, stored in pairs as x at 2*i and y at 2*i+1.
     */
    private int[] cellCoords;
    private int headerHeight;
    private int titleX;
    private int pathY;
    private int nameY;
    private int topRuleY;
    private int midRuleY;
    private int bottomRuleY;
    /**
     * When 1, FIRE requests deleting the selection and store entries get the folder label from
     * locale text 5; any other value opens the image and uses text 3.
     */
    private int mode;
    /**
     * Left edge of the scroll bar, which is also the width of the grid area.
     */
    private int scrollX;
    /**
     * Index in entries shown in cell 0; every assignment keeps it a multiple of COLS.
     */
    public int firstIndex;
    public MenuItem[] cells;
    public MenuItem[] entries;
    private Font font;
    public Image folderIcon;
    public Image unknownIcon;
    public Image folderBackIcon;
    public Image noThumbIcon;
    /**
     * Game actions from keys other than FIRE and the cancel code, stored as Integer objects in
     * arrival order.
     */
    Vector keyQueue;
    /**
     * refresh rebuilds cells and loads thumbnails only while this is set, and clears it first.
     */
    public boolean dirty;

    /**
     * Layout comes before listing, because chooseIcon needs the scaled folder icons and scaleImage
     * needs the thumbnail size. In file mode, openStartDir lists and refreshes on success; in
     * record-store mode the screen is refreshed here.
     */
    public ThumbnailBrowser(AppCanvas c, int browseMode) throws SecurityException, Throwable {
        this.canvas = c;
        this.owner = c.app;
        this.commands = new Node();
        this.mode = browseMode;
        this.dirty = true;
        this.cells = new MenuItem[PAGE_SIZE];
        for (int i = 0; i < PAGE_SIZE; i++) this.cells[i] = null;
        this.cellCoords = new int[PAGE_SIZE * 2];
        this.entries = null;
        this.selected = 0;
        this.font = Font.getDefaultFont();
        this.bottomRuleY = 0;
        this.midRuleY = 0;
        this.topRuleY = 0;
        this.nameY = 0;
        this.pathY = 0;
        this.titleX = 0;
        this.firstIndex = 0;
        this.focus = null;
        this.keyQueue = new Vector();
        this.computeLayout();
        if (this.owner.useFileStore) {
            this.openStartDir();
        } else {
            this.listStores();
            this.refresh();
        }
    }

    /**
     * A SecurityException is rethrown at once, so a denied permission is not retried on another
     * folder. Any other failure falls back to the default photo folder, unless that folder is the
     * one that just failed, in which case the error is rethrown.
     */
    private void openStartDir() throws Throwable {
        if (this.owner.lastPath == null) {
            this.owner.lastPath = this.owner.findPhotoDirectory();
        }
        try {
            this.listDirectory(this.owner.lastPath);
        } catch (SecurityException se) {
            throw se;
        } catch (Throwable e) {
            String def = this.owner.findPhotoDirectory();
            if (!def.equals(this.owner.lastPath)) {
                this.listDirectory(def);
            } else {
                throw e;
            }
        }
    }

    /**
     * entries ends up holding only stores whose names end in "jpg", in the reverse of listing
     * order, or null when none match. The folder is a localized label wrapped in slashes, so the
     * header shows just the label once paint strips the first and last characters.
     */
    private void listStores() throws Exception {
        this.entries = null;
        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames != null) {
            Vector items = new Vector();
            for (int i = 0; i < storeNames.length; i++) {
                try {
                    if (storeNames[i].endsWith("jpg")) {
                        MenuItem e = new MenuItem();
                        e.name = storeNames[i];
                        if (this.mode == 1) {
                            e.folder = "/" + owner.locale.getText(5) + "/";
                        } else {
                            e.folder = "/" + owner.locale.getText(3) + "/";
                        }
                        e.icon = null;
                        e.thumbPending = false;
                        items.addElement(e);
                    }
                } catch (Throwable e) {}
            }
            if (items.size() > 0) {
                this.entries = new MenuItem[items.size()];
                // Fills the array from its end, reversing the order that listRecordStores
                // returned.
                int idx = items.size() - 1;
                Enumeration en = items.elements();
                while (en.hasMoreElements()) {
                    this.entries[idx--] = (MenuItem) en.nextElement();
                }
            }
        }
        // With no matching stores, entries is null and this only forces selected up to zero.
        this.clampSelection();
    }

    /**
     * Builds entries as ".." at index 0, then folders, then pictures with jpeg, jpg, png or gif
     * endings, each group in the reverse of its listing order. An abort request during either
     * listing returns early and leaves lastPath unchanged. An error from the first open propagates
     * to the caller.
     */
    private void listDirectory(String path) throws Exception {
        FileConnection fc = null;
        Enumeration en = null;
        try {
            fc = (FileConnection) Connector.open("file://" + path);
            en = fc.list();
        } finally {
            try { fc.close(); } catch (Throwable e) {}
        }

        Vector dirs = new Vector();
        Vector files = new Vector();
        while (en.hasMoreElements()) {
            if (this.owner.worker.abortRequested) return;
            MenuItem it = new MenuItem();
            it.name = (String) en.nextElement();
            it.folder = path;
            it.icon = null;
            it.thumbPending = false;
            String lower = it.name.toLowerCase();
            if (lower.endsWith("/")) {
                dirs.addElement(it);
            } else if (lower.endsWith("jpeg") || lower.endsWith("jpg")
                    || lower.endsWith("png") || lower.endsWith("gif")) {
                files.addElement(it);
            }
        }

        // Also list the mirrored folder under /e:/ for these picture paths
        String dcim = null;
        // The camera_semc prefix is tested first because it also starts with "/c:/pictures/". For
        // example "/c:/pictures/camera_semc/2x/" maps to "/e:/dcim/2x/".
        if (path.startsWith("/c:/pictures/camera_semc/")) {
            dcim = "/e:/dcim/" + path.substring("/c:/pictures/camera_semc/".length());
        } else if (path.startsWith("/c:/pictures/")) {
            dcim = "/e:/mssemc/media files/image/" + path.substring("/c:/pictures/".length());
        }
        // Any failure while listing the mirrored folder is swallowed, so entries from it are
        // optional.
        try {
            fc = (FileConnection) Connector.open("file://" + dcim);
            en = fc.list();
            while (en.hasMoreElements()) {
                if (this.owner.worker.abortRequested) return;
                MenuItem it = new MenuItem();
                it.name = (String) en.nextElement();
                it.folder = dcim;
                it.icon = null;
                it.thumbPending = false;
                String lower = it.name.toLowerCase();
                if (lower.endsWith("/")) {
                    dirs.addElement(it);
                } else if (lower.endsWith("jpeg") || lower.endsWith("jpg")
                        || lower.endsWith("png") || lower.endsWith("gif")) {
                    files.addElement(it);
                }
            }
        } catch (Throwable e) {
        } finally {
            try { fc.close(); } catch (Throwable e) {}
        }

        this.entries = null;
        this.entries = new MenuItem[dirs.size() + files.size() + 1];
        this.entries[0] = new MenuItem();
        this.entries[0].name = "..";
        this.entries[0].folder = path;
        this.entries[0].icon = null;
        this.entries[0].thumbPending = false;
        // Folders fill indices dirs.size() down to 1. With three folders, the first listed lands
        // at 3 and the last at 1.
        int idx = dirs.size();
        Enumeration d = dirs.elements();
        while (d.hasMoreElements()) this.entries[idx--] = (MenuItem) d.nextElement();
        // Pictures fill from the last index down to dirs.size() + 1, just after the folders.
        idx = dirs.size() + files.size();
        Enumeration f = files.elements();
        while (f.hasMoreElements()) this.entries[idx--] = (MenuItem) f.nextElement();
        this.firstIndex = 0;
        this.selected = 0;
        // After an abort the new entries are kept but not shown, and lastPath still names the
        // previous folder.
        if (this.owner.worker.abortRequested) return;
        this.dirty = true;
        this.refresh();
        this.owner.lastPath = path;
    }

    /**
     * Only plain files are marked pending, so loadThumb fetches image data only for pictures.
     * Folders and ".." get their fixed icons at once.
     */
    private void chooseIcon(MenuItem it) {
        if (it.name.equals("..")) {
            it.icon = this.folderBackIcon;
            it.thumbPending = false;
        } else if (it.name.endsWith("/")) {
            it.icon = this.folderIcon;
            it.thumbPending = false;
        } else {
            it.icon = this.noThumbIcon;
            it.thumbPending = true;
        }
    }

    /**
     * Prefers the owner's decodeThumbnail result and falls back to decoding the whole file. It
     * drops references and calls System.gc between steps to limit peak memory. On any error the
     * icon is set to null, so paint draws unknownIcon. Because thumbPending is cleared, the next
     * dirty refresh re-marks the entry through chooseIcon and tries the load again.
     */
    public void loadThumb(MenuItem it) {
        if (it == null) return;
        try {
            if (!it.thumbPending) return;
            byte[] data;
            if (this.owner.useFileStore) {
                data = this.owner.readFile(it.folder + it.name);
            } else {
                data = this.owner.readRecord(it.name);
            }
            // The checks repeat after every slow step because the worker may start or abort, or
            // the cell may be paged away, while a file is read, decoded or scaled. Clearing
            // thumbPending from elsewhere cancels this load.
            if (data == null || !it.thumbPending || this.owner.worker.stopThumbnails) return;
            if (this.owner.worker.abortRequested) return;
            Image thumb = this.owner.decodeThumbnail(data);
            if (!it.thumbPending || this.owner.worker.stopThumbnails || this.owner.worker.abortRequested) return;
            // A null result from decodeThumbnail means no smaller image was found, so the full
            // picture is decoded instead.
            if (thumb == null) {
                thumb = Image.createImage(data, 0, data.length);
            }
            data = null;
            if (!it.thumbPending || this.owner.worker.stopThumbnails || this.owner.worker.abortRequested) return;
            Image scaled = this.scaleImage(thumb);
            thumb = null;
            System.gc();
            if (it.thumbPending && !this.owner.worker.stopThumbnails && !this.owner.worker.abortRequested) {
                // Stores an immutable copy, or no icon when scaling failed, and clears the pending
                // flag, so refresh will not load this cell again.
                it.icon = scaled == null ? null : Image.createImage(scaled);
                it.thumbPending = false;
            }
            scaled = null;
            System.gc();
        } catch (Throwable f) {
            FaceWarpJava.logMessage("loadThumb " + f);
            it.icon = null;
            it.thumbPending = false;
        }
    }

    /**
     * Reads a bundled resource and scales it to the current thumbnail size; read and decode errors
     * propagate to the caller.
     */
    public Image loadScaledImage(String name) throws Throwable {
        byte[] data = this.owner.readResource(name);
        return scaleImage(Image.createImage(data, 0, data.length));
    }

    /**
     * Returns null when anything fails, including a zero thumbnail size, which divides by zero.
     */
    public Image scaleImage(Image img) {
        Image scaled = null;
        try {
            // Takes the larger of the width and height ratios in 9-bit fixed point, so the tighter
            // dimension decides. For a 640x480 picture and an 85x80 thumbnail: 327680/85 = 3855
            // and 245760/80 = 3072, giving 3855, about 7.5.
            int factor = Math.max((img.getWidth()  << SCALE_SHIFT) / this.thumbWidth,
                                  (img.getHeight() << SCALE_SHIFT) / this.thumbHeight);
            // A ratio of exactly 512 (1.0) returns the image itself; every other ratio, smaller
            // images included, goes to ImageScaler with the worker passed in.
            scaled = factor == (1 << SCALE_SHIFT) ? img
                     : ImageScaler.scale(img, 0, factor, SCALE_SHIFT, this.owner.worker);
        } catch (Throwable e) {
            FaceWarpJava.logMessage("scaledIm " + e);
        }
        return scaled;
    }

    /**
     * Draws the header with the folder path and entry name, the scroll bar, the four cells and a
     * double frame around the selection. Each section has its own catch, so a failure in one does
     * not stop the others from being drawn.
     */
    protected void paint(Graphics g) {
        // Skip painting while every visible cell still waits for its thumbnail
        boolean allLoaded = true;
        for (int i = 0; i < PAGE_SIZE; i++) {
            try {
                if (this.cells[i] == null || !this.cells[i].thumbPending) {
                    allLoaded = false;
                    break;
                }
            } catch (Throwable e) {}
        }
        if (allLoaded) return;
        try {
            int w = this.canvas.getWidth();
            int h = this.canvas.getHeight();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, w, h);
            try {
                g.setColor(255, 255, 255);
                g.fillRect(0, this.topRuleY, w, 1);
                g.fillRect(0, this.midRuleY, w, 1);
                g.fillRect(0, this.bottomRuleY, w, 1);
                if (this.font != null) {
                    g.setFont(this.font);
                    // If the selected cell is null, the exception is caught below and only the
                    // header text is skipped.
                    MenuItem cur = this.cells[this.selected];
                    String path = "";
                    if (cur.folder != null && cur.folder.length() > 2) {
                        // Strips the first and last character of the folder, which for paths are
                        // the leading and trailing slashes.
                        path = this.fitText(cur.folder.substring(1, cur.folder.length() - 1));
                    }
                    g.drawString(path, this.titleX, this.pathY, Graphics.TOP | Graphics.HCENTER);
                    String name = cur.name;
                    if (name.endsWith("/")) {
                        name = name.substring(0, name.length() - 1);
                    }
                    name = this.fitText(name);
                    g.drawString(name, this.titleX, this.nameY, Graphics.TOP | Graphics.HCENTER);
                }
            } catch (Throwable e) {}
            try {
                // The track runs from just below the bottom header rule to the bottom of the
                // canvas.
                int trackH = h - (this.bottomRuleY + 1);
                g.setColor(32, 32, 32);
                g.fillRect(this.scrollX, this.bottomRuleY + 1, w - this.scrollX, trackH);
                int usable = Math.max(0, trackH - 4);
                // Counts scroll positions, not screens: the view shows two rows and moves one row
                // at a time. With 7 entries there are 4 rows, so 3 positions for firstIndex/COLS
                // of 0, 1 or 2.
                int pages = Math.max(1, (this.entries.length + COLS - 1) / COLS - 1);
                int thumbH = usable / pages + 1;
                // The thumb is at least twice the bar width; any extra height is taken from the
                // usable travel so the thumb still ends inside the track.
                int minThumbH = (w - this.scrollX) * 2;
                if (thumbH < minThumbH) {
                    usable = Math.max(0, usable - (minThumbH - thumbH));
                    thumbH = minThumbH;
                }
                // Clamped so that a firstIndex past the last position still draws the thumb at the
                // bottom.
                int page = Math.max(0, Math.min(pages - 1, this.firstIndex / COLS));
                int thumbY = this.bottomRuleY + 3
                             + (usable * page / pages);
                g.setColor(255, 255, 255);
                g.fillRect(this.scrollX, thumbY, w - this.scrollX,
                           Math.min(h - thumbY - 2, thumbH));
            } catch (Throwable e) {
                FaceWarpJava.logMessage("loadCanv paint scrlBar " + e);
            }
            // Cells whose icon is null, such as failed loads or record-store entries not yet given
            // a placeholder, show unknownIcon.
            for (int i = 0; i < PAGE_SIZE; i++) {
                if (this.cells[i] != null) {
                    if (this.cells[i].icon != null) {
                        g.drawImage(this.cells[i].icon,
                                    this.cellCoords[i * 2],
                                    this.cellCoords[i * 2 + 1],
                                    Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        g.drawImage(this.unknownIcon,
                                    this.cellCoords[i * 2],
                                    this.cellCoords[i * 2 + 1],
                                    Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
            // Two nested rectangles 2 and 3 pixels outside the thumbnail box form a 2-pixel frame
            // around the selection.
            if (this.cells[this.selected] != null) {
                g.setColor(255, 255, 255);
                int bx = this.cellCoords[this.selected * 2] - this.thumbWidth / 2 - 2;
                int by = this.cellCoords[this.selected * 2 + 1] - this.thumbHeight / 2 - 2;
                g.drawRect(bx, by, this.thumbWidth + 4, this.thumbHeight + 4);
                g.drawRect(bx - 1, by - 1, this.thumbWidth + 6, this.thumbHeight + 6);
            }
        } catch (Throwable e) {
            FaceWarpJava.logMessage("loadCanv paint " + e);
        }
    }

    /**
     * Strings under 12 characters and strings that fit the canvas are returned unchanged.
     * Otherwise the middle is cut by estimating how many characters fit from the average character
     * width. For example, with w=176, 40 characters and a width of 320: 176*40/320 = 22, then
     * (22-4)/2 = 9, giving the first 9 characters, " ... " and the last 9.
     */
    private String fitText(String s) {
        if (s.length() < 12) return s;
        try {
            int w = this.canvas.getWidth();
            int textW = this.font.stringWidth(s);
            if (textW > w) {
                int maxChars = Math.max(3, (w * s.length() / textW - 4) / 2);
                s = s.substring(0, maxChars) + " ... "
                    + s.substring(s.length() - maxChars);
            }
        } catch (Throwable e) {
            FaceWarpJava.logMessage("AdjStrWidth: " + e);
        }
        return s;
    }

    /**
     * Icons are rescaled to the new thumbnail size by computeLayout; thumbnails already loaded
     * into entries keep their old size.
     */
    protected void onSizeChanged(int w, int h) {
        this.computeLayout();
        this.requestRepaint();
    }

    /**
     * The header has three 1-pixel rules around two text rows. With a font height of 16 it is 41
     * pixels high, with rules at 2, 21 and 40 and text at 4 and 23. If the font call fails, every
     * header value stays 0.
     */
    private void computeLayout() {
        this.headerHeight = 0;
        this.titleX = 0;
        this.topRuleY = 0;
        this.pathY = 0;
        this.midRuleY = 0;
        this.nameY = 0;
        this.bottomRuleY = 0;
        int w = this.canvas.getWidth();
        // Reserves one fortieth of the width for the scroll bar; with w=240 it starts at 234 and
        // is 6 pixels wide.
        this.scrollX = w - w / 40;
        try {
            int rowH = this.font.getHeight();
            this.headerHeight = TOP_BAR_ROWS + rowH + TOP_BAR_ROWS + rowH + TOP_BAR_ROWS;
            this.titleX = w / 2;
            this.topRuleY = TOP_BAR_ROWS - 1;
            this.pathY = this.topRuleY + 2;
            this.midRuleY = this.pathY + rowH + 1;
            this.nameY = this.midRuleY + 2;
            this.bottomRuleY = this.nameY + rowH + 1;
        } catch (Throwable e) {}
        // Grid area split into elevenths, in fixed point with SCALE_SHIFT fraction bits
        int areaW = this.scrollX;
        int areaH = this.canvas.getHeight() - this.headerHeight;
        // Each axis of the grid area is eleven units: a thumbnail spans 4 units and cell centres
        // sit 3 units from each edge. For a width of 234: 119808/11 = 10891, so the thumbnail
        // width is 43564>>9 = 85 and the left centre is 32673>>9 = 63, with the right centre at
        // 234-63 = 171.
        int cellW = (areaW << SCALE_SHIFT) / 11;
        int cellH = (areaH << SCALE_SHIFT) / 11;
        this.thumbWidth  = cellW * 4 >> SCALE_SHIFT;
        this.thumbHeight = cellH * 4 >> SCALE_SHIFT;
        this.cellCoords[0] = cellW * 3 >> SCALE_SHIFT;
        this.cellCoords[1] = (cellH * 3 >> SCALE_SHIFT) + this.headerHeight;
        this.cellCoords[2] = areaW - (cellW * 3 >> SCALE_SHIFT);
        this.cellCoords[3] = (cellH * 3 >> SCALE_SHIFT) + this.headerHeight;
        this.cellCoords[4] = cellW * 3 >> SCALE_SHIFT;
        this.cellCoords[5] = areaH - (cellH * 3 >> SCALE_SHIFT) + this.headerHeight;
        this.cellCoords[6] = areaW - (cellW * 3 >> SCALE_SHIFT);
        this.cellCoords[7] = areaH - (cellH * 3 >> SCALE_SHIFT) + this.headerHeight;
        // Icons are loaded after the sizes are set because loadScaledImage scales them to
        // thumbWidth and thumbHeight. A failed load keeps the previous icon, which is null the
        // first time.
        try {
            this.folderBackIcon = this.loadScaledImage(FID_FOLDER_PARENT);
        } catch (Throwable e) {}
        try {
            this.folderIcon = this.loadScaledImage(FID_FOLDER);
        } catch (Throwable e) {}
        try {
            this.unknownIcon = this.loadScaledImage(FID_FILE_UNKNOWN);
        } catch (Throwable e) {}
        try {
            this.noThumbIcon = this.loadScaledImage(FID_THUMB_NOT_FOUND);
        } catch (Throwable e) {}
    }

    /**
     * Does no navigation itself: it sets flags or queues the game action for the worker, and marks
     * the worker active for every key. Any exception, for instance from a null worker, is
     * swallowed.
     */
    protected void handleKey(int keyCode) {
        try {
            int ga = this.canvas.getGameAction(keyCode);
            if (ga == AppCanvas.FIRE) {
                if (this.mode == 1) this.owner.worker.pendingDeleteSelected = true;
                else this.owner.worker.pendingOpen = true;
            } else if (keyCode == -11) {
                this.owner.worker.pendingCancel = true;
                this.owner.worker.abortRequested = true;
            } else {
                this.keyQueue.addElement(new Integer(this.canvas.getGameAction(keyCode)));
            }
            this.owner.worker.active = true;
        } catch (Throwable e) {}
    }

    /**
     * Vertical moves switch rows within the page and page by one row at the top or bottom edge.
     * Paging only happens when there are more entries than cells. Horizontal moves step one entry
     * and page when they leave the page. clampSelection then pulls any index past the end, or
     * below zero, back into range.
     */
    public void moveSelection(int action) {
        if (this.entries == null) return;
        if (action == AppCanvas.DOWN) {
            if (this.selected < 2) {
                this.selected += 2;
            } else if (this.entries.length > this.cells.length) {
                this.pageForward();
            }
        } else if (action == AppCanvas.UP) {
            if (this.selected > 1) {
                this.selected -= 2;
            } else if (this.entries.length > this.cells.length) {
                this.pageBackward();
            }
        } else if (action == AppCanvas.RIGHT) {
            // Stepping right from cell 3 selects cell 2 of a page one row further on. That is
            // firstIndex + 4 in old terms, the next entry. At the last page, pageForward instead
            // wraps to cell 0 of the first page.
            if (this.selected == PAGE_SIZE - 1 && this.entries.length > this.cells.length) {
                this.selected = PAGE_SIZE - 2;
                this.pageForward();
            } else {
                this.selected += 1;
                if (this.firstIndex + this.selected >= this.entries.length
                        && this.entries.length > this.cells.length) {
                    this.pageForward();
                }
            }
        } else if (action == AppCanvas.LEFT) {
            // Stepping left from cell 0 selects cell 1 one row back, which is the previous entry.
            // From the first page, pageBackward wraps to the last page and sets cell 3.
            if (this.selected == 0 && this.entries.length > this.cells.length) {
                this.selected = 1;
                this.pageBackward();
            } else {
                this.selected -= 1;
            }
        }
        this.clampSelection();
    }

    public void requestRepaint() {
        this.canvas.repaint();
    }

    /**
     * Example: with 5 entries, firstIndex 2 and selected 3, the absolute index 5 is past the end,
     * so selected becomes 2. When entries is null, only the lower bound applies.
     */
    private void clampSelection() {
        if (this.entries != null && this.firstIndex + this.selected >= this.entries.length) {
            this.selected = this.entries.length - 1 - this.firstIndex;
        }
        if (this.selected < 0) this.selected = 0;
    }

    /**
     * Drops cached thumbnails in the prefetch window before a jump to the other end of the list.
     * Indices outside the array, such as -2 on the first page, throw and are skipped. Clearing
     * thumbPending also makes a load in progress for that entry give up. Lists of at most PREFETCH
     * entries keep every thumbnail.
     */
    private void clearNearbyThumbs() {
        if (this.entries.length <= PREFETCH) return;
        int i = this.firstIndex - COLS;
        for (int n = 0; n < PREFETCH; n++) {
            try {
                this.entries[i].thumbPending = false;
                this.entries[i].icon = null;
            } catch (Throwable e) {}
            i++;
        }
    }

    /**
     * On the first row, wraps to the last page and selects cell 3. Otherwise it moves up one row
     * after freeing the two entries at firstIndex+4 and +5, which fall out of the prefetch window
     * after the move.
     */
    private void pageBackward() {
        if (this.firstIndex < COLS) {
            this.clearNearbyThumbs();
            // The formula gives an even start that shows the final row: 7 entries give 4, showing
            // entries 4 to 6 with cell 3 empty, and 8 entries also give 4.
            this.firstIndex = Math.max(0, this.entries.length - PAGE_SIZE
                                       + this.entries.length % COLS);
            this.selected = PAGE_SIZE - 1;
        } else {
            try {
                if (this.entries.length > PREFETCH) {
                    int i = (this.firstIndex + PAGE_SIZE) % this.entries.length;
                    this.entries[i].thumbPending = false;
                    this.entries[i].icon = null;
                    i = (this.firstIndex + PAGE_SIZE + 1) % this.entries.length;
                    this.entries[i].thumbPending = false;
                    this.entries[i].icon = null;
                }
            } catch (Throwable e) {}
            this.firstIndex -= COLS;
        }
        this.dirty = true;
    }

    /**
     * On the last page, wraps to the first page with cell 0 selected. Otherwise it moves down one
     * row after freeing the two entries just before firstIndex, which fall out of the prefetch
     * window.
     */
    private void pageForward() {
        if (this.firstIndex + PAGE_SIZE >= this.entries.length) {
            this.clearNearbyThumbs();
            this.firstIndex = 0;
            this.selected = 0;
        } else {
            try {
                if (this.entries.length > PREFETCH) {
                    // Adding the length before the modulo keeps the index non-negative when
                    // firstIndex is 0.
                    int i = (this.firstIndex - 1 + this.entries.length) % this.entries.length;
                    this.entries[i].thumbPending = false;
                    this.entries[i].icon = null;
                    i = (this.firstIndex - 2 + this.entries.length) % this.entries.length;
                    this.entries[i].thumbPending = false;
                    this.entries[i].icon = null;
                }
            } catch (Throwable e) {}
            this.firstIndex += COLS;
        }
        this.dirty = true;
    }

    /**
     * Repaints on every call, but rebuilds only when dirty, so each dirty call loads at most one
     * thumbnail.
     */
    public void refresh() {
        if (this.dirty) {
            this.dirty = false;
            if (this.focus != null && this.focus.held) {
                // While the focus is held, setting the worker's stopThumbnails makes any thumbnail
                // load in progress give up.
                this.owner.worker.stopThumbnails = true;
            }
            // Positions past the end, or a null entries array, throw and leave the cell null.
            for (int i = 0; i < PAGE_SIZE; i++) {
                try {
                    this.cells[i] = this.entries[this.firstIndex + i];
                } catch (Throwable e) {
                    this.cells[i] = null;
                }
            }
            // Walks the prefetch window with wrap-around. With 10 entries and firstIndex 0, it
            // covers indices 8, 9 and then 0 to 5. Only entries without an icon are touched, so
            // loaded thumbnails are kept.
            int i = this.firstIndex - COLS;
            for (int n = this.entries == null ? 0 : Math.min(PREFETCH, this.entries.length); n > 0; n--) {
                try {
                    int idx = (i + this.entries.length) % this.entries.length;
                    if (this.entries[idx].icon == null) {
                        this.chooseIcon(this.entries[idx]);
                    }
                } catch (Throwable e) {}
                i++;
            }
            // Load only the first visible thumbnail that is still pending
            for (int i2 = 0; i2 < PAGE_SIZE; i2++) {
                try {
                    if (!this.cells[i2].thumbPending) continue;
                    this.loadThumb(this.cells[i2]);
                } catch (Throwable e) {
                    continue;
                }
                break;
            }
            try {
                this.focus.requested = true;
            } catch (Throwable e) {}
        }
        this.requestRepaint();
    }

    /**
     * Lists the file-system roots in reverse order with "/" as their folder. If there are no
     * roots, it returns and keeps the current entries.
     */
    private void listRoots() throws Exception {
        Enumeration en = FileSystemRegistry.listRoots();
        if (!en.hasMoreElements()) return;
        Vector items = new Vector();
        while (en.hasMoreElements()) {
            MenuItem e = new MenuItem();
            e.name = (String) en.nextElement();
            e.folder = "/";
            e.icon = null;
            e.thumbPending = false;
            items.addElement(e);
        }
        this.entries = null;
        this.entries = new MenuItem[items.size()];
        int idx = items.size() - 1;
        Enumeration e2 = items.elements();
        while (e2.hasMoreElements()) {
            this.entries[idx--] = (MenuItem) e2.nextElement();
        }
        this.firstIndex = 0;
        this.selected = 0;
        this.dirty = true;
        this.refresh();
    }

    /**
     * Saves the selected name and folder on the owner for openImage. It returns true only when the
     * selection is a picture; folders and ".." list a new folder and return false. Every failure
     * in file mode, a SecurityException included, is rethrown as an Exception naming the entry.
     */
    public boolean enterSelected() throws SecurityException, Throwable {
        MenuItem cur = this.cells[this.selected];
        this.owner.currentName = cur.name;
        this.owner.currentFolder = cur.folder;
        boolean isImage = false;
        if (this.owner.useFileStore) {
            try {
                // For a directory connection, JSR-75 getPath returns the path of its parent, so
                // listing it moves one level up.
                if (cur.name.equals("..")) {
                    FileConnection fc = null;
                    String currentURL = null;
                    String parentURL = null;
                    try {
                        fc = (FileConnection) Connector.open("file://" + cur.folder);
                        currentURL = fc.getPath();
                        parentURL = fc.getURL();
                    } finally {
                        try { fc.close(); } catch (Throwable e) {}
                    }
                    if (parentURL.equals("file://" + currentURL)) {
                        this.listRoots();
                    } else {
                        this.listDirectory(currentURL);
                    }
                } else if (cur.name.endsWith("/")) {
                    this.listDirectory(cur.folder + cur.name);
                } else {
                    isImage = true;
                }
            } catch (Throwable e) {
                throw new Exception("crIm " + cur.name);
            }
        } else {
            isImage = true;
        }
        return isImage;
    }

    /**
     * Needs currentName and currentFolder set by enterSelected, and clears both before loading.
     * Read errors propagate unchanged; only decode errors are rethrown with the entry name.
     */
    public static void openImage(FaceWarpJava app) throws Throwable {
        String folder = app.currentFolder.substring(0);
        String entry  = app.currentName.substring(0);
        app.currentName = null;
        app.currentFolder = null;
        app.progressScreen.show(app.locale.getText(48), app.waitImage, 4);
        if (app.useFileStore) {
            app.sourceBytes = app.readFile(folder + entry);
        } else {
            app.sourceBytes = app.readRecord(entry);
        }
        try {
            app.decodeImage(app.sourceBytes);
        } catch (Exception e) {
            throw new Exception("crIm " + entry);
        }
        // Sets the warp index to warpCount and the rotation to 0 before the new picture is
        // created.
        app.warpCanvas.warpIndex = app.warpCanvas.warpEngine.warpCount;
        app.warpCanvas.rotation = 0;
        app.createNewPicture();
    }

    /**
     * Deletes the record store named by the selected cell. Not-found and store errors are logged
     * and the list is still rebuilt, while any other exception returns without rebuilding.
     * listStores clamps the selection before the row shift below.
     */
    public void deleteSelected() {
        if (this.cells[this.selected] == null) return;
        try {
            RecordStore.deleteRecordStore(this.cells[this.selected].name);
        } catch (RecordStoreNotFoundException e) {
            FaceWarpJava.logMessage("performDelete NF " + e);
        } catch (RecordStoreException e) {
            FaceWarpJava.logMessage("performDelete " + e);
        } catch (Exception e) {
            return;
        }
        try {
            this.listStores();
        } catch (Throwable e) {}
        // When fewer than three entries remain from firstIndex and the view is past the first row,
        // it moves up one row. Adding COLS to selected keeps the same absolute index: with 5
        // entries and firstIndex 4, firstIndex becomes 2 and cell 0 becomes cell 2.
        if (this.entries != null && this.entries.length - this.firstIndex < COLS + 1
                && this.firstIndex > 1) {
            this.firstIndex -= COLS;
            this.selected += COLS;
        }
        this.dirty = true;
        this.refresh();
        this.owner.updateLoadDeleteCommands();
    }
}
