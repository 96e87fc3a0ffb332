/*
 * Stand-in for the JSR-205 Message interface, which MicroEmulator 2.0.4 lacks: the address that
 * the MMS centre stand-in (org.microemu.cldc.mms.Connection) delivers to.
 */
package javax.wireless.messaging;

public interface Message
{
    String getAddress();

    void setAddress(String address);
}
