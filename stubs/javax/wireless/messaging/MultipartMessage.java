/*
 * Stand-in for the JSR-205 MultipartMessage, which MicroEmulator 2.0.4 lacks: it keeps its
 * address, subject, start content id and parts.
 */
package javax.wireless.messaging;

import java.util.Vector;

public class MultipartMessage implements Message
{
    private String address;
    private String subject;
    private String startContentId;
    private final Vector parts = new Vector();

    public MultipartMessage(String address)
    {
        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getStartContentId()
    {
        return startContentId;
    }

    public void setStartContentId(String contentId)
    {
        startContentId = contentId;
    }

    /**
     * This stub accepts a null part or a repeated content id, both of which JSR-205 rejects with
     * an exception.
     */
    public void addMessagePart(MessagePart part)
    {
        parts.addElement(part);
    }

    public MessagePart[] getMessageParts()
    {
        MessagePart[] result = new MessagePart[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
