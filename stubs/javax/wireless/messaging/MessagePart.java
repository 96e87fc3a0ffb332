/*
 * Stand-in for the JSR-205 MessagePart, which MicroEmulator 2.0.4 lacks: it keeps its content
 * (read whole from the stream), MIME type, content id, location and encoding.
 */
package javax.wireless.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessagePart
{
    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    /**
     * Unlike JSR-205, this stub accepts a null MIME type or content id and sets no size limit, so
     * it never throws SizeExceededException.
     */
    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc)
    {
        this.content = contents == null ? new byte[0] : (byte[]) contents.clone();
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = enc;
    }

    public MessagePart(InputStream is, String mimeType, String contentId, String contentLocation, String enc)
            throws IOException
    {
        this(readAll(is), mimeType, contentId, contentLocation, enc);
    }

    private static byte[] readAll(InputStream is) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is != null)
        {
            byte[] buffer = new byte[4096];
            for (int n; (n = is.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    public byte[] getContent()
    {
        return (byte[]) content.clone();
    }

    public String getMIMEType()
    {
        return mimeType;
    }

    public String getContentID()
    {
        return contentId;
    }

    public String getContentLocation()
    {
        return contentLocation;
    }

    public String getEncoding()
    {
        return encoding;
    }
}
