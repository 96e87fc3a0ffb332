/*
 * Background thread that carries out the app's requested actions, polling every 10 ms: other code
 * raises one of the public pending flags or a rotation, sets active and clears paused, and the
 * loop runs the matching app call. Each pass handles at most one request, picked in a fixed order
 * of priority, then clears all flags, then applies key codes queued by the thumbnail view.
 * Out-of-memory errors show text 9 and return to the main screen; other errors are logged and also
 * return there. run() initialises the app first, and once running is cleared it stops and closes
 * the camera capture player.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

final class Worker extends Thread
{
    /**
     * All work goes through this app; the flags below are public and are written from outside,
     * such as by WorkCanvas.handleKey.
     */
    private FaceWarpJava app;
    /**
     * Loop condition; clearing it ends the thread after the current pass and releases the camera
     * player.
     */
    public boolean running;
    /**
     * While true, raised requests wait, but the polling and 10 ms sleep go on.
     */
    public boolean paused;
    /**
     * Must be set together with a request flag; requests are ignored while it is false.
     */
    public boolean active;
    public boolean pendingNextWarp;
    public boolean pendingPrevWarp;
    public boolean pendingNewPicture;
    public boolean pendingTakePicture;
    public boolean pendingLoad;
    public boolean pendingOpen;
    public boolean pendingInit;
    public boolean pendingSave;
    public boolean pendingDelete;
    public boolean pendingDeleteSelected;
    public boolean pendingCancel;
    public boolean pendingMmsForm;
    public boolean pendingSend;
    public boolean pendingLanguageMenu;
    public boolean pendingLanguageChosen;
    public boolean pendingHelp;
    public boolean pendingRotate;
    /**
     * Set by WorkCanvas's key handler together with pendingCancel; open, take-picture and rotation
     * check it afterwards and call finishPending.
     */
    public boolean abortRequested;
    public boolean pendingFlush;
    public boolean stopThumbnails;
    public boolean busy;
    /**
     * -1 means no request; any other value is copied to warpCanvas.rotation and a new picture is
     * created.
     */
    public int rotation;

    /**
     * The loop starts running and paused; it only acts once paused is cleared and active is set
     * elsewhere.
     */
    Worker(FaceWarpJava fw)
    {
        app = fw;
        stopThumbnails = false;
        resetFlags();
        running = true;
        paused = true;
    }

    /**
     * Clears every request flag; rotation goes to -1, which means no rotate request. running,
     * paused and stopThumbnails are left alone.
     */
    public void resetFlags()
    {
        active = false;
        pendingNextWarp = false;
        pendingPrevWarp = false;
        pendingNewPicture = false;
        pendingTakePicture = false;
        pendingLoad = false;
        pendingOpen = false;
        pendingInit = false;
        pendingSave = false;
        pendingDelete = false;
        pendingDeleteSelected = false;
        pendingCancel = false;
        pendingMmsForm = false;
        pendingSend = false;
        pendingLanguageMenu = false;
        pendingLanguageChosen = false;
        pendingHelp = false;
        pendingRotate = false;
        rotation = -1;
        abortRequested = false;
        pendingFlush = false;
        busy = false;
    }

    /**
     * Runs after an action was aborted: a cancel goes back to the camera canvas, a rotate to the
     * rotate menu. abortRequested is cleared first so one abort is handled once.
     */
    private void finishPending() throws Throwable
    {
        abortRequested = false;
        if (pendingCancel)
        {
            try
            {
                app.showCameraCanvas();
            }
            catch (Throwable t)
            {
            }
        }
        else if (pendingRotate)
        {
            app.showRotateMenu();
        }
    }

    /**
     * Initialises the app on this thread, then loops until running is false, sleeping 10 ms after
     * every pass whether or not work was done.
     */
    public void run()
    {
        app.initialize();
        while (running)
        {
            try
            {
                // Nothing happens until a request is raised (active) and paused is false.
                if (active && !paused)
                {
                    // Open, take-picture and the remaining requests are exclusive branches, so
                    // only one of them runs per pass.
                    if (pendingOpen)
                    {
                        // Flags are cleared before the open so that an abort raised during it
                        // stays set and is seen afterwards.
                        resetFlags();
                        try
                        {
                            // Only goes on when the browser's enterSelected() returns true.
                            if (app.thumbsCanvas.enterSelected())
                            {
                                // clearCaches() also clears the current folder and name, so
                                // they are saved and put back around it.
                                String folder = app.currentFolder;
                                String name = app.currentName;
                                app.clearCaches();
                                app.currentFolder = folder;
                                app.currentName = name;
                                app.rotationChosen = false;
                                app.searchTurnedFirst = false;
                                ThumbnailBrowser.openImage(app);
                            }
                        }
                        catch (OutOfMemoryError e)
                        {
                            app.showError("", app.locale.getText(9));
                            app.showCameraCanvas();
                        }
                        catch (Throwable t)
                        {
                            FaceWarpJava.logMessage("worker prfLoad: " + t);
                            // When the message contains "crIm", the text five characters on, past
                            // the marker and one separator, is appended to text 16; e.g. "x
                            // crIm:foo" gives "foo". A null message throws inside the try and
                            // leaves p at -1.
                            int p = -1;
                            try
                            {
                                p = t.getMessage().indexOf("crIm");
                            }
                            catch (Throwable t2)
                            {
                            }
                            if (p >= 0)
                            {
                                app.showError("", app.locale.getText(16) + " " + t.getMessage().substring(p + 5));
                            }
                            else
                            {
                                app.showError("", app.locale.getText(16));
                            }
                            app.showCameraCanvas();
                        }
                        if (abortRequested)
                        {
                            finishPending();
                        }
                        // Cleared again, dropping anything raised while the open ran.
                        resetFlags();
                    }
                    else if (pendingTakePicture)
                    {
                        // Same early reset as for open, so an abort raised while the picture is
                        // taken survives until the check below.
                        resetFlags();
                        // Nothing is taken when the camera is not ready; the flags are still
                        // cleared.
                        if (app.cameraCanvas.isCameraReady())
                        {
                            try
                            {
                                app.takeNewPicture();
                            }
                            catch (SecurityException e2)
                            {
                                // A SecurityException goes back to the camera view; other errors
                                // reset the flags and go on to the outer handlers.
                                app.showCameraCanvas();
                            }
                            catch (Throwable t)
                            {
                                resetFlags();
                                throw t;
                            }
                        }
                        if (abortRequested)
                        {
                            finishPending();
                        }
                        resetFlags();
                    }
                    else
                    {
                        // A flush can accompany any of the requests below and runs before it.
                        if (pendingFlush)
                        {
                            app.clearPending();
                        }

                        // Only the first raised flag in this order is served; the finally clears
                        // the rest, so requests raised together with it are dropped.
                        try
                        {
                            if (pendingNextWarp)
                            {
                                app.warpCanvas.nextWarp();
                            }
                            else if (pendingPrevWarp)
                            {
                                app.warpCanvas.prevWarp();
                            }
                            else if (pendingNewPicture)
                            {
                                app.showCameraCanvas();
                            }
                            else if (pendingLoad)
                            {
                                app.showThumbnails();
                            }
                            else if (pendingSave)
                            {
                                try
                                {
                                    // An out-of-memory error is rethrown so the outer handler
                                    // shows text 9 and collects garbage; other failures show text
                                    // 24 and return to main.
                                    app.saveWarp();
                                }
                                catch (OutOfMemoryError e3)
                                {
                                    throw e3;
                                }
                                catch (Throwable t)
                                {
                                    FaceWarpJava.logMessage("perfSave " + t);
                                    app.showError("", app.locale.getText(24));
                                    app.returnToMain();
                                }
                            }
                            else if (pendingDelete)
                            {
                                app.showThumbnailsForDelete();
                            }
                            else if (pendingDeleteSelected)
                            {
                                app.thumbsCanvas.deleteSelected();
                            }
                            else if (pendingMmsForm)
                            {
                                app.showResultForm();
                            }
                            else if (pendingSend)
                            {
                                // noAddr and addressPos decide the return to main: neither a
                                // "noAddress" failure nor an "ivA " failure returns to main, while
                                // success or any other failure does.
                                boolean noAddr = false;
                                int addressPos = -1;
                                try
                                {
                                    // ConnectionNotFoundException is caught before IOException,
                                    // its superclass, so it gets its own text 40; both of these
                                    // cases then return to main.
                                    app.sendMms();
                                }
                                catch (ConnectionNotFoundException cnfe)
                                {
                                    FaceWarpJava.logMessage("worker prfSend CNF " + cnfe);
                                    app.showError("", app.locale.getText(40));
                                }
                                catch (IOException ioe)
                                {
                                    FaceWarpJava.logMessage("worker prfSend IOE " + ioe);
                                    app.showError("", app.locale.getText(41));
                                }
                                catch (Throwable t)
                                {
                                    // A null message becomes empty so the string checks below work
                                    // on a real string.
                                    String msg = t.getMessage();
                                    if (msg == null)
                                    {
                                        msg = "";
                                    }
                                    try
                                    {
                                        noAddr = "noAddress".equals(msg);
                                    }
                                    catch (Throwable t2)
                                    {
                                    }
                                    if (!noAddr)
                                    {
                                        try
                                        {
                                            addressPos = msg.indexOf("ivA ");
                                        }
                                        catch (Throwable t2)
                                        {
                                        }
                                        if (addressPos >= 0)
                                        {
                                            // The text after the four-character marker "ivA "
                                            // follows text 39; e.g. "ivA xyz" shows "xyz".
                                            app.showError("", app.locale.getText(39) + " " + msg.substring(addressPos + 4));
                                        }
                                        else
                                        {
                                            FaceWarpJava.logMessage("worker prfSend THR " + t);
                                            app.showError("", app.locale.getText(22));
                                        }
                                    }
                                }
                                if (!noAddr && addressPos < 0)
                                {
                                    app.returnToMain();
                                }
                            }
                            else if (pendingLanguageMenu)
                            {
                                app.showLanguageMenu();
                            }
                            else if (pendingLanguageChosen)
                            {
                                app.saveLanguage();
                            }
                            else if (pendingRotate)
                            {
                                app.showRotateMenu();
                            }
                            else if (rotation != -1)
                            {
                                // Shows text 48 with the wait image in style 4, logo above a
                                // centred caption, and collects garbage before the picture is
                                // built.
                                app.progressScreen.show(app.locale.getText(48),
                                        app.waitImage, 4);
                                System.gc();
                                // rotationChosen and the warp canvas's rotation are set before
                                // createNewPicture is called.
                                app.rotationChosen = true;
                                app.warpCanvas.rotation = rotation;
                                try
                                {
                                    app.createNewPicture();
                                }
                                catch (Throwable te)
                                {
                                    // Logged here and rethrown so the outer handlers report it and
                                    // return to main.
                                    FaceWarpJava.logMessage("newRot " + te.getMessage());
                                    throw te;
                                }
                                // An abort raised during creation goes to finishPending, back to
                                // the camera view or to the rotate menu.
                                if (abortRequested)
                                {
                                    finishPending();
                                }
                            }
                            else if (pendingHelp)
                            {
                                app.showHelp();
                            }
                            else if (pendingCancel)
                            {
                                // A cancel with no action running just returns to main.
                                app.returnToMain();
                            }
                        }
                        finally
                        {
                            // Runs even when a branch throws, so a failed request is not repeated
                            // on the next pass.
                            resetFlags();
                        }
                    }

                    // Only reached on a pass that had a request. Queued key codes are copied and
                    // cleared while holding the queue's lock, so keys added meanwhile wait for a
                    // later pass; the moves are then applied outside the lock and followed by one
                    // refresh.
                    if (app.thumbsCanvas != null && app.thumbsCanvas.keyQueue.size() > 0)
                    {
                        Integer[] keys;
                        synchronized (app.thumbsCanvas.keyQueue)
                        {
                            keys = new Integer[app.thumbsCanvas.keyQueue.size()];
                            app.thumbsCanvas.keyQueue.copyInto(keys);
                            app.thumbsCanvas.keyQueue.removeAllElements();
                        }
                        for (int i = 0; i < keys.length; ++i)
                        {
                            app.thumbsCanvas.moveSelection(keys[i].intValue());
                        }
                        app.thumbsCanvas.refresh();
                    }
                }
            }
            catch (OutOfMemoryError e)
            {
                // Memory failure: log it, show text 9, collect garbage and go back to main.
                FaceWarpJava.logMessage("worker outOfMem: " + e);
                app.showError("", app.locale.getText(9));
                System.gc();
                app.returnToMain();
            }
            catch (Throwable t)
            {
                // Any other failure is logged and the app returns to main; the loop keeps running.
                FaceWarpJava.logMessage("worker: " + t);
                app.returnToMain();
            }
            try
            {
                // Paces the polling; an interrupt only cuts the sleep short.
                sleep(10);
            }
            catch (InterruptedException e)
            {
            }
        }
        try
        {
            // Stop and close are tried separately, so close still runs if stop fails.
            app.cameraCanvas.capturePlayer.stop();
        }
        catch (Throwable t)
        {
        }
        try {
            app.cameraCanvas.capturePlayer.close();
        }
        catch (Throwable t) {
        }
    }
}
