/*
 * Stand-in for the phone's camera and speaker: it takes the place of MicroEmulator's
 * javax.microedition.media.Manager on the class path (stubs come first there).
 * createPlayer("capture://video") gives a camera whose VideoControl snapshot is the bytes of a
 * picture file: the file named by the system property facewarp.camera.picture, else the plain
 * face picture stubs/camera-face.png. createPlayer(stream, type) gives a player that plays
 * nothing. There is no viewfinder picture.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VideoControl;

public final class Manager
{
    public static final String PICTURE_PROPERTY = "facewarp.camera.picture";

    private Manager()
    {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (!"capture://video".equals(locator))
        {
            throw new MediaException("no player for " + locator);
        }
        return new Camera();
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        // The stream is never read here, whereas the real Manager takes the media data from it.
        return new SilentPlayer(type);
    }

    /** A player that keeps its state and makes no sound. */
    private static class SilentPlayer implements Player
    {
        private final String contentType;
        private int state = UNREALIZED;

        SilentPlayer(String contentType)
        {
            this.contentType = contentType;
        }

        public void realize() throws MediaException
        {
            checkOpen();
            if (state == UNREALIZED)
            {
                state = REALIZED;
            }
        }

        public void prefetch() throws MediaException
        {
            realize();
            if (state == REALIZED)
            {
                state = PREFETCHED;
            }
        }

        public void start() throws MediaException
        {
            prefetch();
            state = STARTED;
        }

        public void stop() throws MediaException
        {
            checkOpen();
            if (state == STARTED)
            {
                state = PREFETCHED;
            }
        }

        public void deallocate()
        {
            if (state == PREFETCHED || state == STARTED)
            {
                state = REALIZED;
            }
        }

        public void close()
        {
            state = CLOSED;
        }

        /**
         * The requested time is ignored and 0 is returned, where a real player moves to that time
         * and returns it.
         */
        public long setMediaTime(long now) throws MediaException
        {
            return 0;
        }

        public long getMediaTime()
        {
            return 0;
        }

        public int getState()
        {
            return state;
        }

        public long getDuration()
        {
            // The duration is always 0 here. A real player gives TIME_UNKNOWN when it does not
            // know the duration.
            return 0;
        }

        public String getContentType()
        {
            return contentType;
        }

        public void setLoopCount(int count)
        {
        }

        /**
         * Listeners are dropped, so no player events such as STARTED or END_OF_MEDIA ever reach
         * the app.
         */
        public void addPlayerListener(PlayerListener listener)
        {
        }

        public void removePlayerListener(PlayerListener listener)
        {
        }

        public Control[] getControls()
        {
            return new Control[0];
        }

        /**
         * There is no state check here. The real Player throws IllegalStateException when
         * getControl is called while UNREALIZED or CLOSED; only Camera does that in this stub.
         */
        public Control getControl(String type)
        {
            return null;
        }

        void checkOpen()
        {
            if (state == CLOSED)
            {
                throw new IllegalStateException("closed");
            }
        }
    }

    /** The camera: its VideoControl hands out the picture file as the snapshot. */
    private static final class Camera extends SilentPlayer implements VideoControl
    {
        private int displayWidth = 0;
        private int displayHeight = 0;

        Camera()
        {
            super("video/x-camera");
        }

        public Control[] getControls()
        {
            return new Control[] {this};
        }

        public Control getControl(String type)
        {
            if (getState() == UNREALIZED || getState() == CLOSED)
            {
                throw new IllegalStateException("not realized");
            }
            return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg)
        {
            return null;
        }

        public void setDisplayLocation(int x, int y)
        {
        }

        public void setDisplaySize(int width, int height)
        {
            displayWidth = width;
            displayHeight = height;
        }

        public void setDisplayFullScreen(boolean fullScreenMode)
        {
        }

        public int getDisplayWidth()
        {
            return displayWidth;
        }

        public int getDisplayHeight()
        {
            return displayHeight;
        }

        public void setVisible(boolean visible)
        {
        }

        public byte[] getSnapshot(String imageType) throws MediaException
        {
            checkOpen();
            String file = System.getProperty(PICTURE_PROPERTY);
            InputStream in = null;
            try
            {
                in = file != null && file.length() > 0 ? new FileInputStream(file)
                        : Manager.class.getResourceAsStream("/stubs/camera-face.png");
                if (in == null)
                {
                    throw new MediaException("no picture");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;)
                {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
            catch (IOException e)
            {
                throw new MediaException("picture " + file + ": " + e.getMessage());
            }
            finally
            {
                try { in.close(); } catch (Throwable e) {}
            }
        }
    }
}
