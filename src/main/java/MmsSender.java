/*
 * Sends a prepared multipart message over the given messaging connection, passing failures up.
 */
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MultipartMessage;

final class MmsSender 
{
    public static void sendMessage(MessageConnection conn, MultipartMessage msg) throws Exception 
    {
        conn.send(msg);
    }
}
