/*
 * Starts the app under different locales and checks its first screens. These are the camera screen
 * with its command labels, the language list shown when the locale gives no known language, the
 * keeping of the chosen language across a restart, and the help message. The last test checks that
 * leaving ends the worker thread and closes the camera player. Commands are found by their labels
 * through Phone.command, so each lookup also checks which language is active.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1, 2, 9 and 13: start, choose the language, help, leave.
 */
public class StartTest
{
    private FaceWarpJava app;

    @After
    public void stop()
    {
        Phone.stop(app);
    }

    @Test
    public void startsOnTheCameraScreenWithLabelledCommands() throws Exception
    {
        app = Phone.startOnCamera();
        // An en-US locale gives the language code en without asking.
        assertEquals("en", app.locale.languageCode);
        assertTrue(app.cameraCanvas.isCameraReady());
        String[] labels = {"Start", "Load", "Help", "Language"};
        for (int i = 0; i < labels.length; i++)
        {
            assertNotNull(labels[i] + " in " + Phone.labels(app.appCanvas), Phone.command(app.appCanvas, labels[i]));
        }
        assertNotNull(app.waitImage);
        assertNotNull(app.workingImage);
    }

    @Test
    public void anUnknownLocaleAsksForTheLanguageAndTheChoiceIsKept() throws Exception
    {
        app = Phone.start("fr-FR");
        List list = Phone.awaitList(app);
        assertEquals(2, list.size());
        assertEquals("English", list.getString(0));
        assertEquals("Deutsch", list.getString(1));
        // Index 1 is Deutsch, so the German label Laden must then appear.
        Phone.select(app, list, 1);
        Phone.awaitScreen(app, app.cameraCanvas);
        assertNotNull(Phone.labels(app.appCanvas), Phone.command(app.appCanvas, "Laden"));

        Phone.stop(app);
        // After a restart under the same locale no list is awaited. The stored choice de takes
        // effect at once.
        app = Phone.restart("fr-FR");
        Phone.awaitScreen(app, app.cameraCanvas);
        assertEquals("de", app.locale.languageCode);
        assertNotNull(Phone.command(app.appCanvas, "Hilfe"));
    }

    @Test
    public void backBeforeAnyLanguageIsChosenLeavesTheApp() throws Exception
    {
        app = Phone.start("fr-FR");
        // Before a choice the language code is still null.
        assertNull(app.locale.languageCode);
        Phone.awaitList(app);
        Phone.choose(app, "");
        Phone.await("worker to end", new Phone.Condition() { boolean holds() { return !app.worker.isAlive(); } });
    }

    @Test
    public void theLanguageCommandRelabelsEveryCommand() throws Exception
    {
        app = Phone.start("en-GB");
        Phone.awaitScreen(app, app.cameraCanvas);
        Phone.choose(app, 23);
        Phone.select(app, Phone.awaitList(app), 1);
        Phone.awaitScreen(app, app.cameraCanvas);
        String[] labels = {"Start", "Laden", "Hilfe", "Sprache"};
        for (int i = 0; i < labels.length; i++)
        {
            assertNotNull(labels[i] + " in " + Phone.labels(app.appCanvas), Phone.command(app.appCanvas, labels[i]));
        }
        // A fresh Localizer reads de although the phone's locale is en-GB, so the choice was
        // stored.
        assertEquals("de", new Localizer().languageCode);
    }

    @Test
    public void helpShowsItsTextUntilBack() throws Exception
    {
        app = Phone.startOnCamera();
        Phone.choose(app, 26);
        Phone.awaitMessage(app, app.locale.getText(27));
        Phone.choose(app, 8);
        Phone.awaitScreen(app, app.cameraCanvas);
    }

    @Test
    public void leavingStopsTheWorkerAndClosesTheCamera() throws Exception
    {
        app = Phone.startOnCamera();
        // The camera player is kept before leaving so its state can still be read after the worker
        // ends.
        Player camera = app.cameraCanvas.capturePlayer;
        Phone.press(app, -11);
        Phone.await("worker to end", new Phone.Condition() { boolean holds() { return !app.worker.isAlive(); } });
        // The worker's running flag is cleared as well as the thread ending.
        assertFalse(app.worker.running);
        assertEquals(Player.CLOSED, camera.getState());
    }
}
