/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the head that
 * every USB descriptor starts with (length, type); the subclasses read the rest of their bytes.
 */
package de.thesycon.usbio.structs;

public class USB_COMMON_DESCRIPTOR {

    public int bLength;
    public int bDescriptorType;

    public void parseByteArray(byte[] data) {
        bLength = u8(data, 0);
        bDescriptorType = u8(data, 1);
    }

    protected static int u8(byte[] data, int intIndex) {
        return data[intIndex] & 0xFF;
    }

    /**
     * USB words are little endian.
     */
    protected static int u16(byte[] data, int intIndex) {
        return u8(data, intIndex) | u8(data, intIndex + 1) << 8;
    }
}
