/*
 * Stand-in for the MMS centre, a server the phone sends to. MicroEmulator's Connector looks up
 * org.microemu.cldc.<protocol>.Connection, so this class answers mms:// URLs with a JSR-205
 * MessageConnection. send() delivers a message into the outbox folder (system property
 * facewarp.mms.outbox, by default ~/.microemulator/mms-outbox): one folder per message, each part
 * saved under its location name, and message.txt with the address, subject and start content id.
 */
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    public static final String OUTBOX_PROPERTY = "facewarp.mms.outbox";

    private String address;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        // mms://+123456789, an optional plus and digits (JSR-205: a malformed URL is an
        // IllegalArgumentException)
        String number = name.startsWith("mms://") ? name.substring(6) : "";
        int digits = number.startsWith("+") ? 1 : 0;
        // Only phone numbers pass here; JSR-205 also accepts e-mail addresses, application ids and
        // server-mode URLs.
        if (number.length() <= digits)
        {
            throw new IllegalArgumentException("no phone number: " + name);
        }
        for (int i = digits; i < number.length(); i++)
        {
            if (number.charAt(i) < '0' || number.charAt(i) > '9')
            {
                throw new IllegalArgumentException("no phone number: " + name);
            }
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type)
    {
        if (!MULTIPART_MESSAGE.equals(type))
        {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        return new MultipartMessage(address);
    }

    public void send(Message message) throws IOException
    {
        if (closed)
        {
            throw new IOException("connection closed");
        }
        // A null message gets IllegalArgumentException here, where JSR-205 throws
        // NullPointerException.
        if (!(message instanceof MultipartMessage))
        {
            throw new IllegalArgumentException("not a multipart message");
        }
        MultipartMessage mms = (MultipartMessage) message;
        File outbox = outbox();
        File folder;
        synchronized (Connection.class)
        {
            int n = 1;
            while (new File(outbox, "message-" + n).exists())
            {
                n++;
            }
            folder = new File(outbox, "message-" + n);
            if (!folder.mkdirs())
            {
                throw new IOException("cannot create " + folder);
            }
        }
        MessagePart[] parts = mms.getMessageParts();
        StringBuffer info = new StringBuffer();
        info.append("address: ").append(mms.getAddress()).append('\n');
        info.append("subject: ").append(mms.getSubject()).append('\n');
        info.append("start: ").append(mms.getStartContentId()).append('\n');
        for (int i = 0; i < parts.length; i++)
        {
            // a location is a bare file name; anything else gets the part's number
            String location = parts[i].getContentLocation();
            if (location == null || location.length() == 0 || location.indexOf('/') >= 0
                    || location.indexOf('\\') >= 0 || location.startsWith("."))
            {
                location = "part-" + (i + 1);
            }
            write(new File(folder, location), parts[i].getContent());
            info.append("part: ").append(location).append(' ').append(parts[i].getMIMEType())
                    .append(' ').append(parts[i].getContentID()).append('\n');
        }
        write(new File(folder, "message.txt"), info.toString().getBytes("UTF-8"));
    }

    public void close()
    {
        closed = true;
    }

    /** The outbox folder: the property's, else mms-outbox in MicroEmulator's folder. */
    private static File outbox()
    {
        String name = System.getProperty(OUTBOX_PROPERTY);
        if (name == null || name.length() == 0)
        {
            return new File(new File(System.getProperty("user.home"), ".microemulator"), "mms-outbox");
        }
        return new File(name);
    }

    private static void write(File file, byte[] data) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }
}
