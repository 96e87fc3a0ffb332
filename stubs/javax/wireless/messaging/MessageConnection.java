/*
 * Stand-in for the JSR-205 MessageConnection interface, which MicroEmulator 2.0.4 lacks; the
 * MMS centre stand-in org.microemu.cldc.mms.Connection implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
