import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator without a display, as org.microemu.app.Headless does, and
 * works it as a user would: commands by their label on the screen shown, keys by their code.
 */
final class Phone
{
    /** MicroEmulator's folder: the phone's files (filesystem/c, filesystem/e) and record stores. */
    static final File HOME = new File(System.getProperty("user.home"), ".microemulator");

    /** Starts the app on a phone whose locale is the given one, with no saved record stores. */
    static FaceWarpJava start(String locale) throws Exception
    {
        // Deleting HOME drops the record stores and phone files of earlier tests, so each start
        // begins fresh.
        delete(HOME);
        return restart(locale);
    }

    /** Starts the app in English and waits for the camera screen. */
    static FaceWarpJava startOnCamera() throws Exception
    {
        FaceWarpJava app = start("en-US");
        awaitScreen(app, app.cameraCanvas);
        return app;
    }

    /** Starts the app again, keeping the record stores and files of the last start. */
    static FaceWarpJava restart(String locale) throws Exception
    {
        // The locale is set before the start, so the app reads it as the phone's locale.
        System.setProperty("microedition.locale", locale);
        // Records are kept as files under HOME. The system class loader gives FaceWarpJava the
        // test's own class, so the cast below works.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--usesystemclassloader",
                "--impl", "org.microemu.cldc.file.FileSystem", "FaceWarpJava"});
        final FaceWarpJava app = (FaceWarpJava) MIDletBridge.getCurrentMIDlet();
        // Headless.main returns before the MIDlet has finished starting.
        await("start", new Condition() { boolean holds() { return app.started; } });
        return app;
    }

    static void stop(FaceWarpJava app)
    {
        // A null worker means the app never got far enough to need destroying.
        if (app != null && app.worker != null)
        {
            app.destroyApp(true);
        }
    }

    /** Chooses the command labelled with text index on the screen that is shown. */
    static void choose(FaceWarpJava app, int text)
    {
        choose(app, app.locale.getText(text));
    }

    /** Chooses the command with that label once the screen shown has it. */
    static void choose(FaceWarpJava app, String label)
    {
        // The screen shown may still change, so it is read again on every try, for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        Displayable shown = app.display.getCurrent();
        Command command = command(shown, label);
        while (command == null)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("no command " + label + " on " + shown + ": " + labels(shown));
            }
            sleep(20);
            shown = app.display.getCurrent();
            command = command(shown, label);
        }
        // The command runs on the test thread, not through the emulator's event queue.
        app.commandAction(command, shown);
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    static Command command(Displayable shown, String label)
    {
        if (shown == null)
        {
            return null;
        }
        Vector commands = commands(shown);
        for (int i = 0; i < commands.size(); i++)
        {
            if (label.equals(((Command) commands.elementAt(i)).getLabel()))
            {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }

    static String labels(Displayable shown)
    {
        StringBuffer labels = new StringBuffer();
        Vector commands = commands(shown);
        for (int i = 0; i < commands.size(); i++)
        {
            labels.append(i == 0 ? "" : ", ").append(((Command) commands.elementAt(i)).getLabel());
        }
        return labels.toString();
    }

    private static Vector commands(Displayable shown)
    {
        try
        {
            // getCommands is not public on MicroEmulator's Displayable. A rename there fails every
            // test here with an AssertionError.
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return (Vector) method.invoke(shown);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Selects an entry of an implicit list, which fires the list's select command. */
    static void select(FaceWarpJava app, List list, int index)
    {
        list.setSelectedIndex(index, true);
        try
        {
            // selCommand is the command MicroEmulator's implicit List fires on selection. It is
            // private, so it is read by reflection.
            Field field = List.class.getDeclaredField("selCommand");
            field.setAccessible(true);
            app.commandAction((Command) field.get(list), list);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Waits for the language list and returns it. */
    static List awaitList(final FaceWarpJava app)
    {
        await("language list", new Condition() { boolean holds() { return app.display.getCurrent() instanceof List; } });
        return (List) app.display.getCurrent();
    }

    /** Presses a key on the app's canvas; game is a Canvas game action such as Canvas.RIGHT. */
    static void press(FaceWarpJava app, int key)
    {
        app.appCanvas.keyPressed(key);
    }

    static void pressGame(FaceWarpJava app, int game)
    {
        // The key code for a game action comes from the canvas, so tests do not depend on the
        // emulated keypad.
        press(app, app.appCanvas.getKeyCode(game));
    }

    /** Takes a picture with the camera stand-in and waits for the warp editor. */
    static void takePicture(final FaceWarpJava app)
    {
        choose(app, 0);
        awaitScreen(app, app.warpCanvas);
    }

    static void awaitScreen(final FaceWarpJava app, final Screen screen)
    {
        await("screen " + screen, new Condition() { boolean holds()
        {
            // The screen counts only once the canvas shows it and the worker is idle, so no
            // request is still changing it.
            return app.appCanvas.screen == screen && app.display.getCurrent() == app.appCanvas && idle(app);
        } });
    }

    static void awaitShown(final FaceWarpJava app, final Displayable shown)
    {
        await("shown " + shown, new Condition() { boolean holds()
        {
            return app.display.getCurrent() == shown && idle(app);
        } });
    }

    /**
     * Whether the worker waits for the next request: it sleeps in its own loop with nothing
     * asked of it. A request made before that could still be cleared by the end of the last one.
     */
    static boolean idle(FaceWarpJava app)
    {
        StackTraceElement[] stack = app.worker.getStackTrace();
        int i = 0;
        // The frames of Thread.sleep or wait come first. The first frame after them must be
        // Worker.run itself. A worker inside a request method fails this check, and so does a busy
        // worker with no Thread frame on top.
        while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread"))
        {
            i++;
        }
        return !app.worker.active && i > 0 && i < stack.length && stack[i].getClassName().equals("Worker")
                && stack[i].getMethodName().equals("run");
    }

    /** Waits until the progress screen shows the message. */
    static void awaitMessage(final FaceWarpJava app, final String message)
    {
        await("message " + message, new Condition() { boolean holds()
        {
            return app.appCanvas.screen == app.progressScreen && message.equals(app.progressScreen.message);
        } });
    }

    /** Compares red, green and blue, each within the tolerance. */
    static void assertColour(int expected, int actual, int tolerance)
    {
        // The shifts 0, 8 and 16 compare blue, green and red. Alpha is ignored.
        for (int shift = 0; shift < 24; shift += 8)
        {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > tolerance)
            {
                throw new AssertionError("expected " + Integer.toHexString(expected & 0xFFFFFF) + " but was "
                        + Integer.toHexString(actual & 0xFFFFFF));
            }
        }
    }

    /** The pixels of a picture, row by row. */
    static int[] pixels(Image image)
    {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /**
     * Writes a PNG picture: a plain background and, when face is set, a frontal face (a
     * skin-coloured oval with two dark eyes and a mouth) centred at (x, y), 110 * size wide.
     */
    static File picture(File file, int width, int height, boolean face, int x, int y, double size) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(70, 110, 170));
        g.fillRect(0, 0, width, height);
        if (face)
        {
            g.setColor(new Color(224, 172, 140));
            oval(g, x, y, 55 * size, 70 * size);
            g.setColor(new Color(150, 40, 50));
            oval(g, x, y + 30 * size, 20 * size, 6 * size);
            g.setColor(new Color(40, 30, 30));
            oval(g, x - 22 * size, y - 20 * size, 9 * size, 6 * size);
            oval(g, x + 22 * size, y - 20 * size, 9 * size, 6 * size);
        }
        g.dispose();
        // The parent folder is created, so pictures can go into a folder under a freshly deleted
        // HOME.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    private static void oval(Graphics2D g, double x, double y, double rx, double ry)
    {
        g.fill(new Ellipse2D.Double(x - rx, y - ry, 2 * rx, 2 * ry));
    }

    abstract static class Condition
    {
        abstract boolean holds() throws Exception;
    }

    static void await(String what, Condition condition)
    {
        // Each wait allows 30 s. AssertionErrors are rethrown as they are, so a timeout keeps its
        // message. Other exceptions from the condition fail the test.
        long end = System.currentTimeMillis() + 30000;
        try
        {
            while (!condition.holds())
            {
                if (System.currentTimeMillis() > end)
                {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        }
        catch (AssertionError e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void delete(File file)
    {
        // listFiles gives null for a plain file or a missing one, which ends the recursion.
        // Deleting something that is missing does nothing.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        file.delete();
    }
}
