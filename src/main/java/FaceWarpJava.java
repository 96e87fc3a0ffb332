import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

// MIDlet entry point and main UI controller for the face-warp application.
// Manages the Display, all commands, and coordinates between canvases.
public final class FaceWarpJava extends MIDlet
        implements CommandListener
{
    public Display display;
    private Command cmdExit;
    private Command cmdQuit;
    private Command cmdNextWarp;
    private Command cmdSave;
    private Command cmdLoad;
    private Command cmdDelete;
    private Command cmdSendMms;
    private Command cmdOpen;
    private Command cmdDeleteSelected;
    private Command cmdRotate;
    private Command cmdStart;
    private Command cmdNewPicture;
    private Command cmdLanguage;
    private Command cmdHelp;
    private Command cmdSend;
    private Command cmdUpright;
    private Command cmdTurnedRight;
    private Command cmdUpsideDown;
    private Command cmdTurnedLeft;
    private Command cmdBack;
    public Command cmdMenu;
    private Command cmdOk;
    public AppCanvas appCanvas;
    public CameraCanvas cameraCanvas;
    public WarpCanvas warpCanvas;
    public WorkCanvas progressScreen;
    public ThumbnailBrowser thumbsCanvas;
    public WorkWarpCanvas previewCanvas;
    private List langList;
    public Form form;
    public TextField addressField;
    public TextField messageField;
    public Worker worker;
    public boolean picReady;
    public boolean useFileStore;
    public boolean mmsAllowed;
    public boolean started;
    public boolean rotationChosen;
    public boolean searchTurnedFirst;
    public Image sourceImage;
    public Image workingImage;
    public Image waitImage;
    public byte[] sourceBytes;
    public Font defaultFont;
    public Localizer locale;
    public String lastPath;
    public int pendingTasks;
    public String currentName;
    public String currentFolder;

    public FaceWarpJava()
    {
        started = false;
        worker = null;
    }

    // Creates canvases, commands and shows the first screen.
    public void initialize()
    {
        picReady = false;
        display = Display.getDisplay(this);
        lastPath = null;
        pendingTasks = 0;
        rotationChosen = false;
        searchTurnedFirst = false;
        currentName = null;
        currentFolder = null;
        cmdStart = null;
        cmdNextWarp = null;
        cmdNewPicture = null;
        cmdLoad = null;
        cmdSave = null;
        cmdDelete = null;
        cmdSendMms = null;
        cmdExit = null;
        cmdQuit = null;
        cmdMenu = null;
        cmdOpen = null;
        cmdDeleteSelected = null;
        cmdSend = null;
        cmdLanguage = null;
        cmdHelp = null;
        cmdRotate = null;
        cmdUpright = null;
        cmdTurnedRight = null;
        cmdUpsideDown = null;
        cmdTurnedLeft = null;
        cmdBack = null;
        workingImage = null;
        waitImage = null;
        sourceImage = null;
        sourceBytes = null;
        useFileStore = true;
        mmsAllowed = true;
        thumbsCanvas = null;
        // Create the shared application canvas first
        appCanvas = new AppCanvas(this);
        appCanvas.setCommandListener(this);
        // Create the progress screen, backed by the application canvas
        progressScreen = new WorkCanvas(appCanvas);
        if (progressScreen == null)
            logMessage("workingCanvas=null");
        try
        {
            try
            {
                defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            }
            catch(IllegalArgumentException e)
            {
                defaultFont = Font.getDefaultFont();
            }
            if (defaultFont == null)
            {
                logMessage("font=null");
            }
            // Create the camera capture canvas
            cameraCanvas = new CameraCanvas(appCanvas);
            if (cameraCanvas == null)
                logMessage("camCanvas=null");
            // Create the warp editing canvas
            warpCanvas = new WarpCanvas(appCanvas);
            if (warpCanvas == null)
                logMessage("warpCanvas=null");
            // Create the result form (for preview with address/message)
            form = new Form("");
            if (form == null)
                logMessage("form=null");
            form.setCommandListener(this);
            // Address field
            addressField = new TextField("", "", 50, TextField.PHONENUMBER);
            addressField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            // Message field
            messageField = new TextField("", "", 2000, TextField.ANY);
            messageField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        }
        catch(IllegalArgumentException e)
        {
            logMessage("IAe "+e.getMessage());
        }
        catch(OutOfMemoryError e)
        {
            logMessage("mem "+e.getMessage());
        }
        // Create the language selection list
        langList = new List("", List.IMPLICIT);
        langList.setCommandListener(this);
        cmdOk = new Command("Ok", Command.OK, 5);
        // Initialize the localizer; without a saved language show the language list,
        // else build the menu and show the initial screen
        locale = new Localizer();
        // Without a saved language only the language list is built, so the menu and images wait
        // until a language is chosen.
        if (locale.languageCode == null)
        {
            try
            {
                byte[] buf;
                showLanguageMenu();
                cmdBack = new Command("", Command.BACK, 10);
                langList.addCommand(cmdBack);
                try
                {
                    buf = readResource("wait.png");
                    waitImage = Image.createImage(buf, 0, buf.length);
                }
                catch(Throwable e)
                {
                    logMessage("waitImage: "+e);
                }
            }
            catch(Throwable e)
            {
                logMessage("firstStartSelectLang: "+e);
            }
        }
        else
        {
            try
            {
                byte[] buf;
                // Show the splash screen image (larger on bigger screens)
                if (appCanvas.getWidth() >= 220 && appCanvas.getHeight() >= 200)
                    buf = readResource("startupLarge.png");
                else
                    buf = readResource("startup.png");
                progressScreen.show(null, Image.createImage(buf, 0, buf.length), 0);
            }
            catch(Throwable e)
            {
                logMessage("startIm: "+e);
            }
            rebuildMenu();
            // The worker may be stopped while the menu or images are being built, and then the
            // startup sequence ends without showing the main screen.
            if (!worker.running)
                return;
            loadCommonImages();
            if (!worker.running)
                return;
            returnToMain();
            worker.resetFlags();
        }
        started = true;
    }

    // Command handler: dispatches UI commands by setting the appropriate worker pending flag.
    // The worker thread then executes the action asynchronously.
    public void commandAction(Command c, Displayable d)
    {
        if (c == cmdExit || c == cmdQuit)
        {
            destroyApp(false);
            notifyDestroyed();
        }
        else if (c == cmdHelp)
        {
            worker.pendingHelp = true;
        }
        else if (c == cmdLanguage)
        {
            worker.pendingLanguageMenu = true;
        }
        else if (c == cmdOk)
        {
            worker.pendingLanguageChosen = true;
        }
        else if (c == cmdNextWarp)
        {
            worker.pendingNextWarp = true;
        }
        else if (c == cmdLoad)
        {
            worker.pendingLoad = true;
        }
        else if (c == cmdOpen)
        {
            worker.pendingOpen = true;
        }
        else if (c == cmdSave)
        {
            worker.pendingSave = true;
        }
        else if (c == cmdDelete)
        {
            worker.pendingDelete = true;
        }
        else if (c == cmdSendMms)
        {
            worker.pendingMmsForm = true;
        }
        else if (c == cmdSend)
        {
            worker.pendingSend = true;
        }
        else if (c == cmdDeleteSelected)
        {
            worker.pendingDeleteSelected = true;
        }
        else if (c == cmdMenu || c == cmdBack)
        {
            // Before a language is chosen, this command leaves the application, since there is no
            // main screen to cancel back to.
            if (locale.languageCode == null)
            {
                // No language selected: Menu button acts as exit
                destroyApp(false);
                notifyDestroyed();
            }
            else
            {
                // Cancel any in-progress worker task and request pending cancel
                worker.abortRequested = true;
                worker.pendingCancel = true;
            }
        }
        else if (c == cmdStart)
        {
            searchTurnedFirst = false;
            worker.pendingTakePicture = true;
        }
        else if (c == cmdNewPicture)
        {
            worker.pendingNewPicture = true;
        }
        else if (c == cmdRotate)
        {
            worker.abortRequested = true;
            worker.pendingRotate = true;
        }
        else if (c == cmdUpright)
        {
            worker.rotation = 0;
        }
        else if (c == cmdTurnedRight)
        {
            worker.rotation = 2;
        }
        else if (c == cmdUpsideDown)
        {
            worker.rotation = 3;
        }
        else if (c == cmdTurnedLeft)
        {
            worker.rotation = 1;
        }
        // Every command sets active, including the rotation mode commands, which set no pending
        // flag.
        worker.active = true;
    }

    // MIDlet lifecycle: starts the worker thread if not already running.
    protected void startApp()
    {
        if (worker == null)
        {
            worker = new Worker(this);
            try
            {
                worker.start();
            }
            catch(IllegalThreadStateException e)
            {
                logMessage("worker.start "+e);
                destroyApp(false);
                notifyDestroyed();
            }
        }
        worker.paused = false;
    }

    // MIDlet lifecycle: called by the application manager to pause the MIDlet.
    protected void pauseApp()
    {
        worker.paused = true;
    }

    // MIDlet lifecycle: signals the worker thread to stop.
    protected void destroyApp(boolean unconditional)
    {
        try { display.setCurrent(null); } catch (Throwable e) {}
        worker.running = false;
        // All three worker flags are set so that the thread stops, and any wait or task in
        // progress ends.
        worker.stopThumbnails = true;
        worker.abortRequested = true;
    }

    // Sets up the camera video when it is missing and loads the wait and working
    // images from the jar if they are not loaded yet.
    public void loadCommonImages()
    {
        if (cameraCanvas != null  &&  cameraCanvas.videoControl == null)
        {
            try
            {
                cameraCanvas.grabCam();
            }
            catch(Exception e)
            {
                logMessage("grabCam: "+e);
            }
        }
        if (waitImage == null)
        {
            try
            {
                byte[] buf = readResource("wait.png");
                waitImage = Image.createImage(buf, 0, buf.length);
            }
            catch(Throwable e)
            {
                logMessage("waitImage: "+e);
            }
        }
        if (workingImage == null)
        {
            try
            {
                byte[] buf = readResource("working.png");
                workingImage = Image.createImage(buf, 0, buf.length);
            }
            catch(Throwable e)
            {
                logMessage("workingIm: "+e);
            }
        }
    }

    // Creates a Command with a localized label. Used throughout rebuildMenu.
    private Command createCommand(int textid,
                                  int type,
                                  int priority) {
        return new Command(locale.getText(textid), type, priority);
    }

    // Swaps a command from cmdHandle to a newly created one on a Screen.
    // Returns the new Command reference for assignment to the handle.
    private Command addCommandToList(Command cmdHandle,
                                   int textid,
                                   int type,
                                   int priority,
                                   Screen screenHandle) {
        screenHandle.removeCommand(cmdHandle);
        Command c = createCommand(textid, type, priority);
        screenHandle.addCommand(c);
        return c;
    }
    // Same as addCommandToList but also adds to a second screenHandle2.
    private Command addCommandToBoth (Command cmdHandle,
                                    int textid,
                                    int type,
                                    int priority,
                                    Screen screenHandle1,
                                    Screen screenHandle2)
    {
        screenHandle2.removeCommand(cmdHandle);
        Command c = addCommandToList(cmdHandle, textid, type, priority, screenHandle1);
        screenHandle2.addCommand(c);
        return c;
    }

    // Rebuilds all menu commands from scratch with localized labels.
    // Called after language change to ensure fresh translations.
    private void rebuildMenu()
    {
        removeLanguageCommands();
        clearForm();
        // Remove and recreate the load command
        warpCanvas.removeCommand(cmdLoad);
        cameraCanvas.removeCommand(cmdLoad);
        cmdLoad = createCommand(3, Command.SCREEN, 20);
        // Remove and recreate the delete command
        warpCanvas.removeCommand(cmdDelete);
        cameraCanvas.removeCommand(cmdDelete);
        cmdDelete = createCommand(5, Command.SCREEN, 25);
        updateLoadDeleteCommands();
        // Remove and recreate the reset command
        warpCanvas.removeCommand(cmdSendMms);
        cmdSendMms = createCommand(12, Command.SCREEN, 11);
        if (mmsAllowed)
        {
            warpCanvas.addCommand(cmdSendMms);
        }
        cmdStart = addCommandToList(cmdStart, 0, Command.SCREEN, 5, cameraCanvas);
        cmdNextWarp = addCommandToList(cmdNextWarp, 1, Command.SCREEN, 7, warpCanvas);
        cmdRotate = addCommandToList(cmdRotate, 29, Command.SCREEN, 13, warpCanvas);
        cmdSave = addCommandToList(cmdSave, 4, Command.SCREEN, 15, warpCanvas);
        cmdNewPicture = addCommandToList(cmdNewPicture, 2, Command.SCREEN, 20, warpCanvas);
        cmdHelp = addCommandToBoth(cmdHelp, 26, Command.HELP, 29, cameraCanvas, warpCanvas);
        progressScreen.removeCommand(cmdMenu);
        cmdMenu = createCommand(8, Command.SCREEN, 40);
        cmdBack = createCommand(8, Command.BACK, 41);
        cmdOpen = createCommand(3, Command.SCREEN, 10);
        cmdDeleteSelected = createCommand(5, Command.SCREEN, 15);
        cmdSend = createCommand(19, Command.SCREEN, 20);
        // Rotation mode commands
        cmdUpright = createCommand(44, Command.SCREEN, 45);
        cmdTurnedLeft = createCommand(47, Command.SCREEN, 46);
        cmdTurnedRight = createCommand(45, Command.SCREEN, 47);
        cmdUpsideDown = createCommand(46, Command.SCREEN, 48);
        // result form
        form.setTitle(locale.getText(12));
        addressField.setLabel(locale.getText(14));
        messageField.setLabel(locale.getText(21));
        if (locale.languageList != null  &&  locale.languageList.size() > 3)
        {
            cmdLanguage = addCommandToBoth(cmdLanguage, 23, Command.SCREEN, 28, cameraCanvas, warpCanvas);
        }
    }

    public void showHelp()
    {
        if (picReady)
            showBlockingAlert(locale.getText(26), locale.getText(28));
        else
            showBlockingAlert(locale.getText(26), locale.getText(27));
        returnToMain();
    }

    // Shows the language selection screen. If only one language exists, auto-selects it.
    public void showLanguageMenu()
            throws Exception
    {
        // With fewer than four entries, at most one name and code pair is present, so no list is
        // shown. The first language is selected when there is one.
        if (locale.languageList == null  ||  locale.languageList.size() < 4)
        {
            if (locale.languageList != null  &&  locale.languageList.size() > 0)
            {
                // there is just one language supported
                locale.selectLanguage(0);
            }
            if (started)
            {
                rebuildMenu();
                returnToMain();
            }
            return;
        }
        if (started)
        {
            cameraCanvas.hideVideo();
            removeLanguageCommands();
            langList.deleteAll();
        }
        langList.setTitle("");
        langList.setSelectCommand(cmdOk);
        if (locale.languageCode != null  &&  started)
            langList.addCommand(cmdBack);
        // Populate the list with language names from the locale
        for(Enumeration enu = locale.languageList.elements(); enu.hasMoreElements();)
        {
            // languageList alternates names and codes. Only the names are appended, and each code
            // that follows a name is skipped.
            String name = (String)enu.nextElement();
            langList.append(name, null);
            if (enu.hasMoreElements())
                enu.nextElement();  // skip language code element
        }
        display.setCurrent(langList);
    }

    // Called when user selects a language. Applies it, rebuilds the menu, and persists.
    public void saveLanguage()
            throws Exception
    {
        locale.selectLanguage(langList.getSelectedIndex());
        rebuildMenu();
        loadCommonImages();
        returnToMain();
        // save language locale.languageCode in the RecordStore (delete old entry first, then recreate)
        try
        {
            // The old store is deleted first, so the store holds only one record with the current
            // language code. A missing store is ignored.
            RecordStore.deleteRecordStore("langCode");
        }
        catch(RecordStoreException ignore) {}
        RecordStore rs;
        rs = RecordStore.openRecordStore("langCode", true);
        try
        {
            byte[] data = locale.languageCode.getBytes("UTF-8");
            rs.addRecord(data, 0, data.length);
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    // Enables or disables "Load" and "Delete" commands based on the storage mode
    // and the saved record stores.
    public void updateLoadDeleteCommands()
    {
        warpCanvas.removeCommand(cmdLoad);
        cameraCanvas.removeCommand(cmdLoad);
        warpCanvas.removeCommand(cmdDelete);
        cameraCanvas.removeCommand(cmdDelete);
        String[] rs = RecordStore.listRecordStores();
        // Load is offered when files are used, or when there is more than one record store, or
        // when the only store is a saved .jpg. Delete is offered only in record store mode.
        if (useFileStore  ||  rs != null  &&  rs.length > 0  &&  (rs.length > 1  ||  rs[0].endsWith("jpg")))
        {
            try
            {
                cameraCanvas.addCommand(cmdLoad);
                warpCanvas.addCommand(cmdLoad);
            }
            catch(NullPointerException e) {logMessage("addCommandLoad "+e);}
            if (!useFileStore)
                try
                {
                    cameraCanvas.addCommand(cmdDelete);
                    warpCanvas.addCommand(cmdDelete);
                }
                catch(NullPointerException e) {logMessage("addCommandDelete "+e);}
        }
    }

    // Shows the wait screen, takes a picture and starts a new warp unless cancelled.
    public void takeNewPicture()
            throws SecurityException, Throwable
    {
        progressScreen.show(locale.getText(48), waitImage, 4);
        rotationChosen = false;
        cameraCanvas.takePicture();
        if (worker.pendingCancel)         // if cancel was pressed when picture was grabbed
        {
            returnToMain();
        }
        else
        {
            createNewPicture();
        }
    }

    // Decodes a JPEG byte array into sourceImage.
    // For data over 100000 bytes the embedded thumbnail is tried first; on an error the thumbnail is tried again.
    public void decodeImage(byte[] imageData)
            throws Throwable
    {
        sourceImage = null;
        try
        {
            // Large photos are first decoded from their embedded thumbnail to save memory. Smaller
            // data, or data without a thumbnail, is decoded in full.
            if (imageData.length > 100000)
            {
                sourceImage = decodeThumbnail(imageData);
            }
            if (sourceImage == null)
                sourceImage = Image.createImage(imageData, 0, imageData.length);
        }
        catch(Exception e)
        {
            throw new Exception("decIm1 "+e);
        }
        catch(Throwable e)
        {
            sourceImage = null;
            System.gc();
            try
            {
                sourceImage = decodeThumbnail(imageData);
            }
            catch(Exception e1)
            {
                throw new Exception("decIm2 "+e);
            }
            if (sourceImage == null)
                throw e;
        }
    }

    // Loads sourceImage into the warp engine for editing.
    public void createNewPicture()
            throws Throwable
    {
        picReady = false;
        if (!worker.abortRequested)
        {
            try
            {
                warpCanvas.loadSourceData();
            }
            catch(Exception e)
            {
                throw new Exception("newPic "+e.getMessage());
            }
        }
        if (worker.abortRequested)
            return;
        picReady = true;
        returnToMain();
    }

    // Shows the source image on a WorkWarpCanvas.
    public void showWorkWarp()
    {
        try
        {
            progressScreen.show(locale.getText(48), waitImage, 4);
            previewCanvas = new WorkWarpCanvas(appCanvas, sourceImage);
            previewCanvas.addCommand(cmdMenu);
            clearPending();
            if (!worker.abortRequested)
                appCanvas.setScreen(previewCanvas);
        }
        catch(Throwable e) {logMessage("dispWorkWarp "+e);}
    }

    // Release decoded source images and warp engine internal buffers to free memory.
    public void releaseImages()
    {
        sourceImage = null;
        warpCanvas.warpImage = null;
        warpCanvas.displayImage = null;
        warpCanvas.warpEngine.clearFeatureData();
        System.gc();
    }

    // Clears all cached data: feature spots, mesh, JPEG bytes, source image.
    // Forces a re-build when the next image is loaded.
    public void clearCaches()
    {
        warpCanvas.spots.removeAllElements();
        warpCanvas.scaledSpots.removeAllElements();
        sourceBytes = null;
        clearMemory();
    }

    // Full memory reset: releases all images, warp data, caches, files, lists, and forms.
    // Waits for pending background tasks to finish before releasing.
    public void clearMemory()
    {
        try
        {
            releaseImages();
            // free spots and mesh arrays
            warpCanvas.warpEngine.clearWarpData();
            // free loaded image and lists
            currentFolder = null;
            currentName = null;
            if (appCanvas.screen == thumbsCanvas  ||  appCanvas.screen == previewCanvas)
            {
                progressScreen.show(locale.getText(48), waitImage, 4);
            }
            thumbsCanvas = null;
            previewCanvas = null;
            // Busy-waits until background tasks drop pendingTasks to zero. If the counter never
            // reaches zero, this thread hangs.
            while(pendingTasks > 0)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException e) {}
            }
            try
            {
                clearForm();
            }
            catch(Throwable e) {}
            System.gc();
            if (lastPath != null)
            {
                lastPath = lastPath.substring(0);
                System.gc();
            }
        }
        catch(Throwable e) {logMessage("clearMem "+e);}
    }

    // Switches to the camera preview screen. Grabs camera on first call, creates the video display.
    public void showCameraCanvas()
            throws Exception
    {
        picReady = false;
        clearCaches();
        if (!cameraCanvas.isCameraReady())
        {
            if (started)        // avoid showing stages before the first image is selected
            {
                progressScreen.show(locale.getText(35), waitImage, 4);
                try { Thread.sleep(500L); } catch(InterruptedException e) {}
            }
            cameraCanvas.grabCam();        // create new camera instance from scratch
        }
        if (worker.running)
        {
            appCanvas.setScreen(cameraCanvas);
        }
    }

    // Opens the given directory unless the connection already points to an existing
    // directory; a SecurityException is passed on.
    private FileConnection openDirectory(FileConnection fc, String path)
            throws SecurityException
    {
        // A connection that already points to an existing directory is kept. Otherwise the next
        // path is tried, and a failure other than SecurityException leaves fc null for the
        // following probe.
        if (fc == null  ||  !fc.exists()  ||  !fc.isDirectory())
        {
            if (fc != null)
                try { fc.close(); } catch (Throwable e1) {}
            try
            {
                fc = (FileConnection)Connector.open(path);
            }
            catch(SecurityException e) { throw e; }
            catch(Throwable e2) {fc = null;}
        }
        return fc;
    }

    // Probes common file system paths for a photo/graphics directory and returns its path.
    // Throws "fc" exception if no suitable directory is found.
    public String findPhotoDirectory()
            throws SecurityException, Exception
    {
        FileConnection fc = null;
        String pictures = null;
        try
        {
            // try well-known photo/graphics directories first
            fc = openDirectory(fc, System.getProperty("fileconn.dir.photos"));
            fc = openDirectory(fc, "file:///c:/pictures/camera_semc/100MSDCF");
            fc = openDirectory(fc, System.getProperty("fileconn.dir.graphics"));
            fc = openDirectory(fc, "file:///c:/pictures/");
            // fall back to first available file system root
            try
            {
                // Only the first root is tried, and break leaves the loop after one pass. When
                // there are no roots, nextElement throws and the catch handles it.
                for(Enumeration rootsEnu = FileSystemRegistry.listRoots(); ; )
                {
                    fc = openDirectory(fc, "file:///"+rootsEnu.nextElement());
                    break;
                }
            }
            catch(Throwable e2)
            {
                // empty file system roots list
            }
            if (fc == null  ||  !fc.exists()  ||  !fc.isDirectory())
            {
                // no directory detected
                throw new Exception("fc");
            }
            else
                pictures = fc.getPath()+fc.getName();
        }
        finally
        {
            try {if (fc != null) fc.close();} catch(Throwable e) {}
        }
        return pictures;
    }

    // Removes Ok and Help commands from the language list.
    private void removeLanguageCommands()
    {
        langList.removeCommand(cmdOk);
        if (cmdBack != null)
            langList.removeCommand(cmdBack);
    }

    // Starts thumbnail browsing with the given mode (0=normal load, 1=alternate load).
    // Disposes currently loaded image, shows wait, creates ThumbnailBrowser.
    private void startThumbnails(int mode)
    {
        worker.stopThumbnails = false;
        worker.abortRequested = false;
        releaseImages();
        progressScreen.show(locale.getText(48), waitImage, 4);
        try
        {
            thumbsCanvas = new ThumbnailBrowser(appCanvas, mode);
            // Cancel is checked again after each slow step, so a cancel pressed during setup
            // returns to the main screen.
            if (worker.pendingCancel)
            {
                returnToMain();
            }
            else
            {
                thumbsCanvas.addCommand(cmdMenu);
                if (mode == 0)
                    thumbsCanvas.addCommand(cmdOpen);
                else
                    thumbsCanvas.addCommand(cmdDeleteSelected);
                appCanvas.setScreen(thumbsCanvas);
                if (worker.pendingCancel)
                {
                    returnToMain();
                }
                else
                {
                    thumbsCanvas.focus = new FocusState(appCanvas.app, thumbsCanvas);
                    // The thumbnail loader runs one priority step below the current thread, but
                    // not below MIN_PRIORITY.
                    thumbsCanvas.focus.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.currentThread().getPriority() - 1));
                    if (worker.pendingCancel)
                    {
                        returnToMain();
                    }
                    else
                    {
                        try {thumbsCanvas.focus.start();} catch(Throwable e) {logMessage("start thmbsLd: "+e);}
                        thumbsCanvas.focus.loading = true;
                        if (worker.pendingCancel)
                        {
                            returnToMain();
                        }
                    }
                }
            }
        }
        catch(OutOfMemoryError e)
        {
            throw e;
        }
        catch(Throwable e)
        {
            returnToMain();
        }
    }

    // Starts thumbnail browsing in normal mode.
    public void showThumbnails()
            throws Exception
    {
        startThumbnails(0);
    }

    // Starts thumbnail browsing in alternate mode.
    public void showThumbnailsForDelete()
            throws Exception
    {
        startThumbnails(1);
    }

    // Saves the current warp to either the file system or the RecordStore,
    // depending on useFileStore.
    public void saveWarp()
            throws SecurityException, Throwable
    {
        if (useFileStore)
        {
            try
            {
                // Save the file to the file system (JSR-75)
                saveToFileSystem();
            }
            catch(SecurityException e) { throw e; }
            catch(Exception e) { throw new Exception("JSR75 "+e.getMessage()); }
        }
        else
        {
            try
            {
                // Save the file to the RecordStore
                saveToRecordStore();
            }
            catch(Exception e) { logMessage("pfrmSaveRMS "+e); throw new Exception("RMS "+e.getMessage()); }
        }
        returnToMain();
    }

    // Saves the warp as a JPEG file using the JSR 75 API.
    private void saveToFileSystem()
            throws SecurityException, Throwable
    {
        FileConnection fc = null;
        OutputStream os = null;
        FileConnection fcDir = null;
        String dirName = null;
        try {fcDir = (FileConnection)Connector.open(System.getProperty("fileconn.dir.graphics"));} catch(Throwable e) {}
        if (fcDir == null  ||  !fcDir.exists()  ||  !fcDir.isDirectory())
        {
            if (fcDir != null)
                fcDir.close();
            fcDir = (FileConnection)Connector.open("file:///c:/pictures/");
        }
        if (fcDir == null  ||  !fcDir.exists()  ||  !fcDir.isDirectory())
        {
            if (fcDir != null)
                fcDir.close();
            Enumeration rootsEnu = FileSystemRegistry.listRoots();
            fcDir = (FileConnection)Connector.open("file:///"+ rootsEnu.nextElement());
        }
        if (fcDir == null  ||  !fcDir.exists()  ||  !fcDir.isDirectory())
        {
            if (fcDir != null)
                fcDir.close();
            // no file system directory detected
            throw new Exception("fc");
        }
        dirName = fcDir.getURL();
        final String baseName = "warp(";
        final String baseExt = ").jpg";
        // List all files in the directory named as baseName(*).baseExt
        // where * means a non-empty integer file number string
        Enumeration warpEnu = fcDir.list("warp(*).jpg", false);
        fcDir.close();
        Vector lst = new Vector();
        while(warpEnu.hasMoreElements())
            lst.addElement(warpEnu.nextElement());
        int fileMinCounter = 1;
        if (lst.size() > 0)
        {
            // Find the first unused file index starting from 1
            while(true)
            {
                String name = baseName + fileMinCounter + baseExt;
                boolean found = false;
                for(Enumeration it = lst.elements(); it.hasMoreElements();)
                {
                    String str = (String)it.nextElement();
                    // The listed names are lowercased before comparing, and matched entries are
                    // removed from the list. This keeps later passes shorter and makes the counter
                    // stop at the first gap in 1, 2, 3…
                    if (name.equals(str.toLowerCase()))
                    {
                        found = true;
                        lst.removeElement(str);
                        break;
                    }
                }
                if (!found)
                    break;
                fileMinCounter++;
            }
        }
        // obtain a nonexisting file name
        do
        {
            if (fc != null)
                fc.close();
            fc = (FileConnection)Connector.open(dirName+baseName+fileMinCounter+baseExt);
            fileMinCounter++;
        }
        while(fc.exists());
        fc.create();
        os = fc.openOutputStream();
        progressScreen.show(locale.getText(18), workingImage, 2);
        try
        {
            warpCanvas.saveWarp(os);
        }
        catch(Exception e)
        {
            os.close();
            try { fc.delete(); } catch(Throwable e2) { }
            fc.close();
            throw new Exception("expW "+e.getMessage());
        }
        os.close();
        // Cancel is checked only after the whole stream has been written. If the save was
        // cancelled, the partly made or finished file is deleted instead of being reported.
        if (worker.abortRequested)
        {
            // on cancel discard the warp file
            try { fc.delete(); } catch(Throwable e) { }
            fc.close();
        }
        else
        {
            // show the file name (read before close: a closed connection may refuse it)
            showInfo("", locale.getText(17)+" "+fc.getName());
            fc.close();
        }
    }

    // Saves the warp as a JPEG record in a new RecordStore.
    private void saveToRecordStore()
            throws Throwable
    {
        progressScreen.show(locale.getText(18), workingImage, 2);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try
        {
            warpCanvas.saveWarp(os);
        }
        catch(Exception e)
        {
            throw new Exception("expW "+e.getMessage());
        }
        if (worker.abortRequested)
        {
            // on cancel discard the warp file
            os.close();
            returnToMain();
            return;
        }
        byte[] data = os.toByteArray();
        os.close();
        os = null;
        // Get the set of existing Warp(...) record store names
        // and find the first free ID = min(N) such that Warp(N) does not exist.
        int fileMinCounter = 1;
        String[] rs = RecordStore.listRecordStores();
        if (rs != null)
        {
            Vector lst = new Vector();
            for(int i = 0; i < rs.length; i++)
                if (rs[i].startsWith("Warp("))
                {
                    // This takes the text between "Warp(" and the first ')'. For "Warp(12).jpg" it
                    // gives "12". A name with no digits there makes parseInt throw.
                    lst.addElement(rs[i].substring(5, rs[i].indexOf(')')));
                }
            int[] ids = new int[lst.size()];
            int n = 0;
            // Extract the integer ID numbers of the used record names
            for(Enumeration it = lst.elements(); it.hasMoreElements();)
                ids[n++] = Integer.parseInt((String)it.nextElement());
            // Find the first unused ID starting from 1
            int previous;
            // The pass over the ids is repeated until fileMinCounter no longer changes, because
            // the ids are not sorted. With ids {2,1}, the first pass moves 1 to 2, and later
            // passes settle on 3.
            do
            {
                previous = fileMinCounter;
                for(int i = 0; i < n; i++)
                {
                    if (fileMinCounter == ids[i])
                        fileMinCounter++;
                }
            }
            while(fileMinCounter != previous);
        }

        // Any store that already has this name is deleted first, so the new store holds just the
        // one JPEG record.
        String fileName = "Warp("+fileMinCounter+").jpg";
        try
        {
            RecordStore.deleteRecordStore(fileName);
        }
        catch(RecordStoreException e) {}
        RecordStore rs1 = null;
        try
        {
            rs1 = RecordStore.openRecordStore(fileName, true);
            try
            {
                rs1.addRecord(data, 0, data.length);
            }
            finally
            {
                rs1.closeRecordStore();
            }
        }
        catch(RecordStoreNotOpenException e1) { throw new Exception("NO "+e1.getMessage()); }
        catch(RecordStoreFullException e2) { throw new Exception("full "+e2.getMessage()); }
        catch(RecordStoreException e3) { throw new Exception(e3.getMessage()); }
        catch(OutOfMemoryError e4) { throw new Exception("outOfMem "+e4.getMessage()); }
        catch(SecurityException e5) { throw new Exception("sec "+e5.getMessage()); }
        updateLoadDeleteCommands();
        showInfo("", locale.getText(17)+" "+fileName);
    }

    // Deletes all items from the send form and removes its commands.
    public void clearForm()
    {
        form.deleteAll();
        if (cmdSend != null)
            form.removeCommand(cmdSend);
        if (cmdBack != null)
            form.removeCommand(cmdBack);
        addressField.setString("");
        messageField.setString("");
    }

    // The result screen. Shows the address and message fields, as well as the image preview. The layout adapts to the screen size.
    public void showResultForm()
    {
        progressScreen.show(locale.getText(48), waitImage, 4);
        try
        {
            clearForm();
        }
        catch(Throwable e1)
        {
            // Display the image even if there is not enough memory to alloc some small bit of the form memory
        }
        warpCanvas.warpImage = null;
        System.gc();
        form.addCommand(cmdSend);
        form.addCommand(cmdBack);
        // Show the address field
        form.append(addressField);
        Spacer d = new Spacer(1, 7);
        d.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(d);
        // Show the message field
        form.append(messageField);
        d = new Spacer(1, 7);
        d.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(d);
        // Is there enough space to show the image at the full width?
        try
        {
            if (appCanvas.getWidth() - warpCanvas.displayImage.getWidth() > appCanvas.getWidth()/20)
            {
                form.append(new ImageItem(null, warpCanvas.displayImage, Item.LAYOUT_CENTER, null));
            }
            else
            {
                // Fit the width of the image to the screen width
                int scale = 512*warpCanvas.displayImage.getWidth()/(appCanvas.getWidth() - appCanvas.getWidth()/5);
                Image im = ImageScaler.scale(warpCanvas.displayImage, 0, scale, 9, worker);
                form.append(new ImageItem(null, im, Item.LAYOUT_CENTER, null));
            }
        }
        catch(Throwable e)
        {
            // not enough memory to form the scaled image
            int maxWidth = appCanvas.getWidth() - appCanvas.getWidth()/5;
            int countdown = 3;
            while(countdown > 0)
            {
                try
                {
                    // This is fitted by whichever side is larger, so tall images also shrink to
                    // maxWidth.
                    int scale = Math.max(512*warpCanvas.displayImage.getWidth()/maxWidth, 512*warpCanvas.displayImage.getHeight()/maxWidth);
                    Image im = ImageScaler.scale(warpCanvas.displayImage, 0, scale, 9, worker);
                    form.append(new ImageItem(null, im, Item.LAYOUT_CENTER, null));
                    break;
                }
                catch(Throwable e1)
                {
                    // On each failure the target width shrinks by a quarter and a smaller image is
                    // tried, up to three times. If all three attempts fail, no image is appended.
                    maxWidth -= maxWidth/4;
                    countdown--;
                }
            }
        }
        releaseImages();
        display.setCurrent(form);
    }

    // Sends the warped image to the recipient from the form
    public void sendMms()
            throws Throwable
    {
        String addr = addressField.getString();
        if (addr == null)
            throw new Exception("noAddress");
        addr = addr.trim();
        if (addr.length() < 1)
            throw new Exception("noAddress");
        releaseImages();
        MessageConnection mc = null;
        MultipartMessage multipartMessage;
        MessagePart imagePart;
        ByteArrayInputStream bais1 = null;
        ByteArrayInputStream bais2 = null;
        ByteArrayOutputStream baos1 = null;
        try
        {
            try
            {
                // Establish the connection
                mc = (MessageConnection)Connector.open("mms://"+addr);
                multipartMessage = (MultipartMessage)mc.newMessage(MessageConnection.MULTIPART_MESSAGE);
            }
            catch(IllegalArgumentException e1) { throw new Exception("ivA "+addr); }
            // Get the text message
            String txt = messageField.getString();
            progressScreen.show(locale.getText(20), workingImage, 2);
            clearForm();
            System.gc();
            // Export the warp into memory for the image part
            baos1 = new ByteArrayOutputStream();
            int[] imageSize;
            try
            {
                imageSize = warpCanvas.saveWarpScaled(baos1, 240, true);
            }
            catch(Exception e)
            {
                throw new Exception("expW "+e.getMessage());
            }
            warpCanvas.warpEngine.clearWarpData();
            // Give some chance of GC to deallocate the freed data while copying the file image
            System.gc();
            if (!worker.abortRequested)
            {
                byte[] imdata = baos1.toByteArray();
                baos1.close();
                baos1 = null;
                // Make the input stream providing the image bytes
                bais1 = new ByteArrayInputStream(imdata);
                imagePart = new MessagePart(bais1, "image/jpeg", "warp.jpg", "warp.jpg", null);
                MessagePart textPart = null;
                if (txt != null)
                {
                    txt = txt.trim();
                    if (txt.length() > 0)
                    {
                        byte[] utf8Data = txt.getBytes("UTF-8");
                        textPart = new MessagePart(utf8Data, "text/plain", "mess.txt", "mess.txt", "UTF-8");
                    }
                }
                // Make the presentation layout code
                MessagePart smiPart;
                StringBuffer layoutText = new StringBuffer();
                layoutText.append("<smil><head><layout><root-layout backgroundColor=");
                layoutText.append("\"#FFFFFF\" background-color=\"#FFFFFF\" height=\"");
                // The root layout takes the size returned by saveWarpScaled, with width at index 0
                // and height at index 1.
                layoutText.append(imageSize[1] + "px\" width=\"" + imageSize[0] + "px\"/>\n");
                layoutText.append("<region id=\"Image\" top=\"0\" left=\"0\" height=\"50%\" ");
                layoutText.append("width=\"100%\" fit=\"meet\"/>\n<region id=\"Text\" top=\"50%\" ");
                layoutText.append("left=\"0\" height=\"50%\" width=\"100%\" fit=\"meet\"/>\n");
                layoutText.append("</layout>\n</head>\n<body><par dur=\"4000ms\"><img ");
                layoutText.append("src=\"warp.jpg\" region=\"Image\"></img>\n");
                if (textPart != null)
                {
                    layoutText.append("<text src=\"mess.txt\" region=\"Text\"><param ");
                    layoutText.append("name=\"foreground-color\" value=\"#000000\"/>\n</text>\n");
                }
                layoutText.append("</par>\n</body>\n</smil>\n");
                byte[] smilBytes = layoutText.toString().getBytes("UTF-8");
                bais2 = new ByteArrayInputStream(smilBytes);
                // The content id "AAAA" must match setStartContentId below so that the SMIL part
                // is read as the start of the message.
                smiPart = new MessagePart(bais2, "application/smil", "AAAA", "main.smi", "UTF-8");
                if (!worker.abortRequested)
                {
                    // Form the complete MMS message composition
                    System.gc();
                    // Cancel is checked once more before the message is put together, so a late
                    // cancel skips sending.
                    multipartMessage.setSubject("FaceWarp");
                    multipartMessage.addMessagePart(smiPart);
                    multipartMessage.setStartContentId("AAAA");
                    if (textPart != null)
                        multipartMessage.addMessagePart(textPart);
                    multipartMessage.addMessagePart(imagePart);
                    if (imagePart != null)
                        MmsSender.sendMessage(mc, multipartMessage);
                    else
                        throw new Exception("imagePart == null");
                }
            }
        }
        finally
        {
            try { bais1.close(); } catch (Throwable e) {}
            try { bais2.close(); } catch (Throwable e) {}
            try { mc.close(); } catch (Throwable e1) {}
            try { baos1.close(); } catch (Throwable e) {}
        }
    }

    // Shows the source image on a RotateCanvas with the rotation mode commands.
    // Image is reloaded from bytes if necessary.
    public void showRotateMenu()
        throws Throwable
    {
        worker.abortRequested = false;
        progressScreen.show(locale.getText(48), waitImage, 4);
        warpCanvas.warpImage = null;
        warpCanvas.displayImage = null;
        System.gc();
        if (sourceImage == null)
        {
            decodeImage(sourceBytes);
        }
        RotateCanvas rotateMenu = new RotateCanvas(appCanvas, sourceImage);
        // The reference is dropped once RotateCanvas holds the image. Memory runs short, so only
        // one reference is kept.
        sourceImage = null;
        System.gc();
        rotateMenu.addCommand(new Command(" ", Command.SCREEN, 1));
        rotateMenu.addCommand(cmdUpright);
        rotateMenu.addCommand(cmdTurnedRight);
        rotateMenu.addCommand(cmdUpsideDown);
        rotateMenu.addCommand(cmdTurnedLeft);
        clearPending();
        appCanvas.setScreen(rotateMenu);
    }

    // Reads an entire file into a byte array. For files > 200KB tries the embedded JPEG thumbnail first.
    public byte[] readFile(String name)
            throws Throwable
    {
        FileConnection fc = null;
        InputStream ins = null;
        byte[] buffer = null;
        try
        {
            fc = (FileConnection)Connector.open("file://"+name, Connector.READ);
            try
            {
                ins = fc.openInputStream();
            }
            catch(SecurityException e)
            {
                throw e;
            }
            catch(Throwable e)
            {
                throw new Exception("Opn "+e);
            }
            try
            {
                long size = fc.fileSize();
                // Files larger than about 2 GB cannot be sized as an int, so null is returned.
                if (size > 2000000000L)
                {
                    ins.close();
                    fc.close();
                    return null;
                }
                else if (size > 200000L)
                {
                    // Try to load just the embedded thumbnail of the image
                    buffer = extractJpegThumbnail(ins);
                    if (buffer == null)
                    {
                        ins.close();
                        // Searching for the thumbnail consumes the stream, so the stream is
                        // reopened before reading the whole file.
                        ins = fc.openInputStream();
                    }
                }
                // When the size is known the file is read straight into an array of that size. If
                // the size is unknown or could not be had, readAll below reads the stream up to
                // its end.
                int n = (int)size;
                if (buffer == null  &&  n > 0)
                {
                    buffer = new byte[n];
                    int pos = 0;
                    for(int len = 1; pos < n && len > 0; pos += len)
                        len = ins.read(buffer, pos, n - pos);
                }
            }
            catch(OutOfMemoryError e)
            {
                throw e;
            }
            catch(Throwable e)
            {
                logMessage("fileSize "+name);
                // the file of known size was read only in part
                if (buffer != null)
                    throw e;
            }
            if (buffer == null)
            {
                // Read until the end of stream
                buffer = readAll(ins);
            }
        }
        finally
        {
            try { ins.close(); } catch (Throwable e) {}
            try { fc.close(); } catch (Throwable e) {}
        }
        return buffer;
    }

    // Read data from the specified application resource.
    // Reads the entire stream. Closes the stream after the read attempt.
    public byte[] readResource(final String name)
      throws Exception
    {
        InputStream ins = null;
        byte[] rsBytes = null;
        try {
            ins = getClass().getResourceAsStream("/"+name);
            rsBytes = readAll(ins);
        } finally {
            try {
                ins.close();
            }
            catch (Throwable close) { }
        }
        return rsBytes;
    }

    // Reads the whole InputStream into a byte array, collecting it in 1024-byte chunks.
    private byte[] readAll(final InputStream ins)
            throws Exception
    {
        int totalBytes = 0;
        int n = 1;
        // firstChunk is an empty head node, and the data starts at firstChunk.next. This way the
        // copy loop never has to treat the first chunk as a special case.
        Node firstChunk = new Node();
        Node chunk = firstChunk;
        // Reading stops once a read returns 0 or -1. A stream that ends exactly on a chunk
        // boundary leaves one final chunk that was read as empty, and it adds 0 to totalBytes.
        while(n > 0)
        {
            byte[] buf = new byte[1024];
            chunk.next = new Node();
            chunk = chunk.next;
            chunk.value = buf;
            int pos = 0;
            do
            {
                // A single read may return fewer bytes than asked for, so the loop keeps filling
                // the same 1024-byte chunk until it is full or the stream ends.
                n = ins.read(buf, pos, 1024 - pos);
                if (n >= 1)
                    pos += n;
                else
                    break;
            }
            while(pos < 1024);
            totalBytes += pos;
        }
        byte[] buffer = new byte[totalBytes];
        Node ptr = firstChunk.next;
        int offset = 0;
        // The last chunk may be partly filled, so every chunk except the last is copied whole and
        // the last one supplies only the remaining totalBytes - offset bytes. For 2500 bytes that
        // is two full chunks of 1024 and then 452 bytes from the third.
        while(ptr.next != null)
        {
            System.arraycopy(ptr.value, 0, buffer, offset, 1024);
            offset += 1024;
            ptr = ptr.next;
        }
        System.arraycopy(ptr.value, 0, buffer, offset, totalBytes - offset);
        return buffer;
    }

    // Reads the first Record stored in the given named RecordStore. Throws if the record store doesn't exist.
    public byte[] readRecord(String name)
            throws Exception
    {
        RecordStore rs = null;
        RecordEnumeration rEnu = null;
        try
        {
            rs = RecordStore.openRecordStore(name, false);
            rEnu = rs.enumerateRecords(null, null, false);
            // Only the first record is returned. An empty store makes nextRecordId throw.
            return rs.getRecord(rEnu.nextRecordId());
        }
        finally
        {
            try { rs.closeRecordStore(); } catch (Throwable e) {}
        }
    }

    // Reads an embedded JPEG thumbnail from the given stream: looks for a second
    // start-of-image marker within the first 5000 bytes and collects the bytes up to
    // the next end-of-image marker (less than 20000 bytes). Returns null if none is found.
    public byte[] extractJpegThumbnail(final InputStream ins)
    {
        byte[] buffer = null;
        try
        {
            int c = ins.read();
            // Only streams that begin with the JPEG start-of-image bytes 255,216 are searched, and
            // any other stream returns null.
            if (c == 255  &&  ins.read() == 216)        // JPEG header
            {
                // Searches for the next start-of-image marker
                int n = 0;
                do
                {
                    do
                    {
                        c = ins.read();
                        n++;
                    }
                    while(c != 255  &&  c >= 0  &&  n < 5000);
                    c = ins.read();
                }
                while(c != 216  &&  c >= 0  &&  n < 5000);
                if (c == 216)
                {
                    // The second marker detected. Collect the bytes up to the end-of-image marker (unless EOF)
                    int totalBytes = 0;
                    int previous = 0;
                    Node first = new Node();
                    Node chunk = first;
                    boolean more = true;
                    // Collection stops at 20000 bytes. When the cap is reached without finding an
                    // end marker, the check that follows leaves buffer null.
                    while(more  &&  totalBytes < 20000)
                    {
                        byte[] bytes = new byte[1024];
                        chunk.next = new Node();
                        chunk = chunk.next;
                        chunk.value = bytes;
                        int bytesRead = 0;
                        while(true)
                        {
                            c = ins.read();
                            // The end of the thumbnail is the pair 255 followed by 217. The 217
                            // ends collection only when the byte before it was 255, and end of
                            // stream also ends collection.
                            if (c >= 0  &&  (c != 217  ||  previous != 255))
                            {
                                previous = c;
                                bytes[bytesRead++] = (byte) c;
                                if (bytesRead < 1024)
                                    continue;
                            }
                            else
                                more = false;
                            totalBytes += bytesRead;
                            break;
                        }
                    }
                    if (totalBytes < 20000)
                    {
                        // extract the thumbnail
                        buffer = new byte[totalBytes+3];
                        buffer[0] = (byte) 255;
                        buffer[1] = (byte) 216;
                        Node ptr = first.next;
                        int offset = 2;
                        while(ptr.next != null)
                        {
                            System.arraycopy(ptr.value, 0, buffer, offset, 1024);
                            offset += 1024;
                            ptr = ptr.next;
                        }
                        // offset starts at 2 because the rebuilt start-of-image marker takes the
                        // first two bytes, so offset-2 is the number of bytes already copied. The
                        // last chunk supplies the rest.
                        System.arraycopy(ptr.value, 0, buffer, offset, totalBytes-(offset-2));
                        buffer[buffer.length-1] = (byte)217;
                    }
                }
            }
        }
        catch(Throwable e) { logMessage("jpegThumbFromStream "+e); }
        return buffer;
    }

    // Decodes an embedded JPEG thumbnail if it is available.
    // Returns null if no thumbnail data found.
    public Image decodeThumbnail(final byte[] imageData)
    {
        Image thumbnail = null;
        try
        {
            // Bytes are masked to compare them as 0..255. Only data that begins with 255,216 is
            // searched for an embedded thumbnail.
            if (imageData != null  &&  (imageData[0]&0x000000ff) == 255  &&  (imageData[1]&0x000000ff) == 216)     // JPEG header
            {
                int i = 2;
                // Searches for the next start-of-image marker
                while(true)
                {
                    // A byte of -1 is 0xFF, the first byte of a marker. The index check comes
                    // after the element access, so an array shorter than 5000 bytes can throw
                    // here. The catch below turns that into a null result.
                    for(; imageData[i] != -1  &&  i < 5000; i++);
                    i++;
                    if ((imageData[i]&0x000000ff) == 216  ||  i >= 5000)
                        break;
                }
                if (i < 5000)
                {
                    // The second marker detected. Scan to the end-of-image marker
                    int end = i + 1;
                    while(true)
                    {
                        for(; imageData[end] != -1  &&  end < 20000; end++);
                        end++;
                        if ((imageData[end]&0x000000ff) == 217  ||  end >= 20000)
                            break;
                    }
                    if (end < 20000)
                        thumbnail = Image.createImage(imageData, i-1, end-i+2);
                }
            }
        } catch(Throwable e) { }
        return thumbnail;
    }

    // Returns the user to the warp editing or camera preview screen.
    // Recreates warpImage and displayImage if they have been released; if they can't be recreated the camera screen is shown.
    public void returnToMain()
    {
        worker.abortRequested = false;
        // hide the thumbnail canvas to release images
        if (thumbsCanvas != null)
            clearMemory();
        previewCanvas = null;
        clearPending();
        // When the worker has stopped, for example after destroyApp, no screen is shown.
        if (!worker.running)
            return;
        try
        {
            if (picReady)
            {
                try
                {
                    if (warpCanvas.warpImage == null  ||  warpCanvas.displayImage == null)
                    {
                        // recreate the warpImage and warped displayImage
                        progressScreen.show(locale.getText(48), waitImage, 4);
                        try
                        {
                            clearMemory();
                        }
                        catch(Throwable e)
                        {
                            logMessage("perfBack inWarpMode clearMem: "+e);
                        }
                        if (!worker.running)
                            return;
                        warpCanvas.prepareWarp();
                    }
                }
                catch(OutOfMemoryError e)
                {
                    logMessage("wC.crDispIm outOfMem");
                    showError("", locale.getText(9));
                }
                // When the warp images could not be rebuilt, the camera screen is shown instead of
                // an empty editor.
                if (warpCanvas.warpImage == null  ||  warpCanvas.displayImage == null)
                {
                    showCameraCanvas();
                }
                else
                {
                    // Show the warp editing panel
                    if (!worker.running)
                        return;
                    appCanvas.setScreen(warpCanvas);
                }
            }
            else
                showCameraCanvas();
        }
        catch(Throwable e)
        {
            logMessage("perfBack: "+e);
        }
        try
        {
            clearForm();
        }
        catch(Throwable e)
        {
            logMessage("perfBack freeMem: "+e);
        }
    }

    // Has nothing to do.
    public final void clearPending()
    {
    }

    public void showError(final String title, final String message)
    {
        showAlertWait(title, message, false, 0);
    }

    public void showInfo(final String title, final String message)
    {
        showAlertWait(title, message, false, 0);
    }

    public void showBlockingAlert(final String title, final String message)
    {
        showAlertWait(title, message, true, 8);
    }

    private void showAlertWait(final String title, final String message, final boolean blocking, final int type)
    {
        progressScreen.show(message, null, 8 | 2 | type);
        final long t0 = System.currentTimeMillis();
        do
        {
            try
            {
                Thread.sleep(100L);
            }
            catch(InterruptedException e)     {}
        }
        while(!worker.pendingCancel  &&  (blocking  ||  System.currentTimeMillis() - t0 < 1500L));
    }

    public static final void logMessage(final String message)
    {
    }
}
