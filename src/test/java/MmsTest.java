/*
 * Tests the form that sends the warped picture as an MMS. Each test takes a picture, opens the
 * form with command text 12, fills the fields and chooses text 19. A valid number leaves one
 * message folder in the outbox, holding the message info, SMIL layout, text and JPEG picture. A
 * blank or malformed number leaves no outbox folder at all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 8: send the warped picture as an MMS, through the MMS centre stand-in's outbox.
 */
public class MmsTest
{
    private FaceWarpJava app;
    private final File outbox = new File("target/outbox");

    /**
     * Deleting the folder before each test lets outbox.exists() show whether anything was sent.
     */
    @Before
    public void emptyOutbox()
    {
        Phone.delete(outbox);
        // Points the MMS connection at this folder as its outbox.
        System.setProperty(org.microemu.cldc.mms.Connection.OUTBOX_PROPERTY, outbox.getPath());
    }

    @After
    public void stop()
    {
        Phone.stop(app);
    }

    private void openForm() throws Exception
    {
        app = Phone.startOnCamera();
        Phone.takePicture(app);
        Phone.choose(app, 12);
        Phone.awaitShown(app, app.form);
        // The title confirms that the shown form is the one opened by text 12.
        assertEquals(app.locale.getText(12), app.form.getTitle());
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void sendLeavesTheMessageInTheOutbox() throws Exception
    {
        openForm();
        app.addressField.setString("+4912345");
        app.messageField.setString("Hello there");
        Phone.choose(app, 19);
        Phone.awaitScreen(app, app.warpCanvas);
        // The folder name expected for a message sent into an emptied outbox.
        File message = new File(outbox, "message-1");
        String info = read(new File(message, "message.txt"));
        assertTrue(info, info.contains("address: mms://+4912345\n"));
        assertTrue(info, info.contains("subject: FaceWarp\n"));
        assertTrue(info, info.contains("start: AAAA\n"));
        String smil = read(new File(message, "main.smi"));
        assertTrue(smil, smil.contains("src=\"warp.jpg\""));
        assertTrue(smil, smil.contains("src=\"mess.txt\""));
        assertEquals("Hello there", read(new File(message, "mess.txt")));
        BufferedImage picture = ImageIO.read(new File(message, "warp.jpg"));
        assertNotNull(picture);
        // The picture size is checked against the region the SMIL declares.
        assertEquals(240, picture.getWidth());
        assertEquals(180, picture.getHeight());
        assertTrue(smil, smil.contains("height=\"180px\" width=\"240px\""));
    }

    @Test
    public void anEmptyNumberSendsNothingAndTheFormStays() throws Exception
    {
        openForm();
        // A number of only spaces counts as empty.
        app.addressField.setString("  ");
        Phone.choose(app, 19);
        Phone.awaitShown(app, app.form);
        assertSame(app.form, app.display.getCurrent());
        assertFalse(outbox.exists());
    }

    @Test
    public void aMalformedNumberIsShownAsAnInvalidAddress() throws Exception
    {
        openForm();
        app.addressField.setString("*100#");
        Phone.choose(app, 19);
        // The progress screen shows text 39 followed by the rejected number.
        Phone.awaitMessage(app, app.locale.getText(39) + " *100#");
        assertFalse(outbox.exists());
    }
}
