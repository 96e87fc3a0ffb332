/*
 * Runs the camera screen: it opens the device's video capture player, shows its viewfinder on the
 * app canvas and grabs a still into app.sourceBytes and app.sourceImage. The constructor turns the
 * video.snapshot.encodings system property into an ordered list that takePicture tries one by one
 * until an image decodes, falling back to the player's default snapshot. onEnter calls grabCam and
 * then startVideo, onLeave hides the video, and key presses only set flags on app.worker.
 * capturePlayer, videoControl and soundPlayer are shared state that releaseCam and releaseSound
 * close and set to null.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

final class CameraCanvas extends Screen {
    public FaceWarpJava app;
    public int displayX;
    public int displayY;
    public int infoY;
    public int centerX;
    public Player soundPlayer;
    public Player capturePlayer;
    private boolean ready;
    public VideoControl videoControl;
    /**
     * 0 means full screen, 1 means sized to the canvas and 2 means the control's own size, as
     * chosen in grabCam.
     */
    private int displayMode;
    private Vector snapshotEncodings;
    /**
     * The two arrays are paired by index, and each landscape size is followed by its portrait
     * twin, such as 640x480 then 480x640.
     */
    private static int[] snapshotWidths = {640, 480, 320, 240, 160, 120}, snapshotHeights = {480, 640, 240, 320, 120, 160};

    public CameraCanvas(AppCanvas appCanvas) {
        super();
        this.canvas = appCanvas;
        this.app = appCanvas.app;
        this.commands = new Node();
        // Starting in mode 2 makes updateLayout centre the display until grabCam picks a mode.
        this.displayMode = 2;
        this.ready = false;
        this.capturePlayer = null;
        this.soundPlayer = null;
        this.videoControl = null;
        this.snapshotEncodings = new Vector();
        // With no camera yet, videoControl is null, so the size calls in updateLayout throw, get
        // caught and count as 0, which puts displayX and displayY at the canvas centre.
        this.updateLayout();

        try {
            // The property is a space-separated list; "encoding=jpeg&width=160&height=120
            // encoding=png" gives two entries.
            String property = System.getProperty("video.snapshot.encodings");
            if (property != null) {
                Vector encodings = new Vector();

                int spaceIndex;
                int start = 0;

                while((spaceIndex = property.indexOf(' ', start)) != -1) {
                    encodings.addElement(property.substring(start, spaceIndex));
                    start = spaceIndex + 1;
                }

                // This adds the last token, or the whole string when there is no space; a trailing
                // space adds an empty entry.
                encodings.addElement(property.substring(start));

                // Known resolutions are moved to the front, in the order of the size tables
                for(int index = 0; index < snapshotWidths.length; ++index) {
                    // Only entries that hold exactly this text, width before height, are moved
                    // forward; all others keep their relative order at the end.
                    String size = "width=" + snapshotWidths[index] + "&height=" + snapshotHeights[index];
                    Enumeration sizeEnum = encodings.elements();

                    while(sizeEnum.hasMoreElements()) {
                        String encoding = (String)sizeEnum.nextElement();
                        if (encoding.indexOf(size) != -1) {
                            this.snapshotEncodings.addElement(encoding);
                            // Removing from the Vector that sizeEnum walks would skip the element
                            // after the match, so the walk starts again over the rest.
                            encodings.removeElement(encoding);
                            sizeEnum = encodings.elements();
                        }
                    }
                }

                Enumeration restEnum = encodings.elements();

                while(restEnum.hasMoreElements()) {
                    this.snapshotEncodings.addElement(restEnum.nextElement());
                }
            }
        } catch (Throwable e) {
            // Any failure is only logged, and snapshotEncodings keeps whatever was added before
            // it.
            FaceWarpJava.logMessage("camCanv init: " + e);
        }

    }

    protected void paint(Graphics g) {
        try {
            // The canvas is cleared to black, and the direct video from the capture player shows
            // over it.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        } catch (Throwable e) {
        }

    }

    protected void handleKey(int keyCode) {
        try {
            // Keys -25 and -26 both set searchTurnedFirst. The fire action clears it. Either way a
            // picture is requested and the worker is marked active.
            if (keyCode != -25 && keyCode != -26) {
                int type = this.canvas.getGameAction(keyCode);
                if (type == Canvas.FIRE) {
                    this.app.searchTurnedFirst = false;
                    this.app.worker.pendingTakePicture = true;
                } else if (keyCode == -11) {
                    this.app.destroyApp(false);
                    this.app.notifyDestroyed();
                }
            } else {
                this.app.searchTurnedFirst = true;
                this.app.worker.pendingTakePicture = true;
            }

            // This runs for every key, including ones that match no branch above.
            this.app.worker.active = true;
        } catch (Throwable e) {
        }

    }

    protected void onEnter() {
        try {
            this.grabCam();
            this.startVideo();
        } catch (Throwable e) {
            FaceWarpJava.logMessage("camCanv onEnter " + e);
        }

    }

    protected void onLeave() {
        this.hideVideo();
    }

    protected void onSizeChanged(int width, int height) {
        this.updateLayout();

        try {
            // In full-screen mode the location is left to the device.
            if (this.videoControl != null && this.displayMode != 0) {
                this.videoControl.setDisplayLocation(this.displayX, this.displayY);
            }
        } catch (Throwable e) {
        }

        this.canvas.repaint();
    }

    private void updateLayout() {
        this.centerX = this.canvas.getWidth() / 2;
        // The first branch handles no camera or mode 2 and centres the display: a 240x320 canvas
        // with a 160x120 display gives displayX 40 and displayY 100, and infoY sits half a font
        // height above that. In modes 0 and 1 the display starts at the corner.
        if (!this.isCameraReady() || this.displayMode == 2) {
            int displayWidth = 0;
            int displayHeight = 0;

            try {
                displayWidth = this.videoControl.getDisplayWidth();
                displayHeight = this.videoControl.getDisplayHeight();
            } catch (Exception e) {
                displayWidth = 0;
                displayHeight = 0;
            }

            this.displayX = (this.canvas.getWidth() - displayWidth) / 2;
            this.displayY = (this.canvas.getHeight() - displayHeight) / 2;
            // infoY is left unchanged when the app has no font yet.
            if (this.app.defaultFont != null) {
                this.infoY = this.displayY - this.app.defaultFont.getHeight() / 2;
            }

        } else {
            this.displayX = 0;
            this.displayY = 0;
            this.infoY = this.canvas.getHeight() / 2;
        }
    }

    public void loadSound() {
        try {
            // A player that already exists and is not UNREALIZED is only stopped, so start can
            // replay it. Otherwise a new MIDI player is made from the resource.
            if (this.soundPlayer != null && this.soundPlayer.getState() != Player.UNREALIZED) {
                this.soundPlayer.stop();
            } else {
                // This closes any UNREALIZED player before a new one replaces it.
                this.releaseSound();
                this.soundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/cam.mid"), "audio/midi");
            }
        } catch (Throwable e) {
            FaceWarpJava.logMessage("grabSnd " + e);
        }

    }

    public boolean isCameraReady() {
        return this.capturePlayer != null && this.videoControl != null;
    }

    public void grabCam() throws Exception {
        // The camera is only opened when either the player or the control is missing.
        if (!this.isCameraReady()) {
            // This clears a half-open state, such as a player left without a control.
            this.releaseCam();

            try {
                try {
                    this.capturePlayer = Manager.createPlayer("capture://video");
                } catch (IllegalArgumentException e) {
                    // Each failure is wrapped with a short tag naming the step. The outer handler
                    // below catches it, so the only result a caller sees is isCameraReady
                    // returning false.
                    throw new Exception("cr IA " + e);
                } catch (MediaException e) {
                    throw new Exception("cr ME " + e);
                } catch (IOException e) {
                    throw new Exception("cr IO " + e);
                } catch (SecurityException e) {
                    throw new Exception("cr sec " + e);
                }

                try {
                    this.capturePlayer.realize();
                } catch (IllegalStateException e) {
                    throw new Exception("rlze IS " + e);
                } catch (MediaException e) {
                    throw new Exception("rlze ME " + e);
                } catch (SecurityException e) {
                    throw new Exception("rlze sec " + e);
                }

                try {
                    this.videoControl = (VideoControl)this.capturePlayer.getControl("VideoControl");
                    // When the player has no VideoControl, the player stays open but isCameraReady
                    // is false, and the next grabCam releases it.
                    if (this.videoControl != null) {
                        try {
                            // Direct video needs the canvas as its container argument.
                            this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.canvas);
                        } catch (IllegalStateException e) {
                            throw new Exception("ini IS " + e);
                        } catch (IllegalArgumentException e) {
                            throw new Exception("ini IA " + e);
                        }

                        // Full screen first, then canvas-sized, else the native size
                        try {
                            this.videoControl.setDisplayFullScreen(true);
                            this.displayMode = 0;
                        } catch (Throwable e) {
                            try {
                                this.videoControl.setDisplaySize(this.canvas.getWidth(), this.canvas.getHeight());
                                this.displayMode = 1;
                            } catch (Throwable e2) {
                                this.displayMode = 2;
                            }
                        }

                        // The layout is worked out again after the mode is known, so the location
                        // set next fits the chosen size.
                        this.updateLayout();

                        try {
                            this.videoControl.setDisplayLocation(this.displayX, this.displayY);
                        } catch (IllegalStateException e) {
                        }
                    }
                } catch (IllegalStateException e) {
                    throw new Exception("gC IS " + e);
                }
            } catch (Throwable e) {
                FaceWarpJava.logMessage("camCanv grabCam " + e);
                // Releasing leaves both fields null, and updateLayout then centres on a zero-sized
                // display.
                this.releaseCam();
                this.updateLayout();
            }

        }
    }

    public void releaseCam() {
        try {
            // When no player exists, the null dereference is caught, so this also runs when
            // nothing is open.
            this.capturePlayer.close();
        } catch (Throwable e) {
        }

        this.capturePlayer = null;
        this.videoControl = null;
    }

    public void releaseSound() {
        try {
            this.soundPlayer.close();
        } catch (Throwable e) {
        }

        this.soundPlayer = null;
    }

    public void startVideo() throws Exception {
        // With no camera this does nothing; when startVideo is called from onEnter, failures there
        // reach its log.
        if (this.isCameraReady()) {
            try {
                this.capturePlayer.start();
            } catch (IllegalStateException e) {
                throw new Exception("IS " + e.getMessage());
            } catch (MediaException e) {
                throw new Exception("ME " + e.getMessage());
            } catch (SecurityException e) {
                throw new Exception("sec " + e.getMessage());
            }

            try {
                this.videoControl.setVisible(true);
            } catch (IllegalStateException e) {
                throw new Exception("setVis " + e.getMessage());
            }
        }
    }

    public void takePicture() throws SecurityException, Throwable {
        try {
            boolean playSound = false;
            // Both results are cleared first, so a caller never sees a previous picture.
            this.app.sourceBytes = null;
            this.app.sourceImage = null;
            Enumeration enumer = this.snapshotEncodings.elements();

            // The loop stops at the first encoding whose snapshot decodes into an image.
            while(enumer.hasMoreElements() && this.app.sourceImage == null) {
                try {
                    String encoding = (String)enumer.nextElement();
                    int widthStart = encoding.indexOf("width=");
                    int heightStart = encoding.indexOf("height=");
                    if (widthStart != -1 && heightStart != -1) {
                        // The offsets skip past "width=" and "height=". For
                        // "encoding=jpeg&width=320&height=240", the width runs up to the next '&'
                        // and gives 320, and with no '&' after the height it runs to the end and
                        // gives 240.
                        widthStart += 6;
                        heightStart += 7;
                        int widthEnd = encoding.indexOf('&', widthStart);
                        int heightEnd = encoding.indexOf('&', heightStart);
                        // An empty value, as in "width=&", makes the start and end equal, and the
                        // entry is skipped.
                        if (widthEnd != widthStart && heightEnd != heightStart) {
                            int w = 0;
                            int h = 0;
                            if (widthEnd == -1) {
                                w = Integer.parseInt(encoding.substring(widthStart));
                            } else {
                                w = Integer.parseInt(encoding.substring(widthStart, widthEnd));
                            }

                            if (heightEnd == -1) {
                                h = Integer.parseInt(encoding.substring(heightStart));
                            } else {
                                h = Integer.parseInt(encoding.substring(heightStart, heightEnd));
                            }

                            // Allocate an image of this size once to check that it fits in memory
                            this.app.sourceImage = Image.createImage(w, h);
                            this.app.sourceImage = null;
                            // The shutter sound plays at most once per call, just before the first
                            // snapshot attempt.
                            if (!playSound) {
                                playSound = true;
                                this.loadSound();

                                try {
                                    this.soundPlayer.start();
                                } catch (Throwable e) {
                                    FaceWarpJava.logMessage("playCamSnd " + e);
                                }
                            }

                            this.app.sourceBytes = this.videoControl.getSnapshot(encoding);
                            this.app.sourceImage = Image.createImage(this.app.sourceBytes, 0, this.app.sourceBytes.length);
                        }
                    }
                } catch (SecurityException e) {
                    this.app.sourceImage = null;
                    throw e;
                } catch (Throwable e) {
                    this.app.sourceImage = null;
                    System.gc();
                }
            }

            // When no listed encoding worked, or there were none, the player's default format is
            // requested with a null encoding.
            if (this.app.sourceImage == null) {
                if (!playSound) {
                    playSound = true;
                    this.loadSound();

                    try {
                        this.soundPlayer.start();
                    } catch (Throwable e) {
                        FaceWarpJava.logMessage("playCamSnd " + e);
                    }
                }

                try {
                    this.app.sourceBytes = this.videoControl.getSnapshot(null);
                } catch (IllegalStateException e) {
                    throw new Exception("gS IS " + e.getMessage());
                } catch (MediaException e) {
                    throw new Exception("gS ME " + e.getMessage());
                }

                if (this.app.sourceBytes == null) {
                    throw new Exception("imageData=null");
                }

                // app.decodeImage is left to set sourceImage from the bytes, and the check below
                // throws when it does not.
                this.app.decodeImage(this.app.sourceBytes);
            }

            if (this.app.sourceImage == null) {
                throw new Exception("camImage=null");
            }
        } catch (OutOfMemoryError e) {
            this.app.sourceImage = null;
            FaceWarpJava.logMessage("takePic " + e);
            throw e;
        }
    }

    public void hideVideo() {
        // With no control, the null dereference is caught and nothing happens.
        try {
            this.videoControl.setVisible(false);
        } catch (Throwable e) {
        }

    }
}
