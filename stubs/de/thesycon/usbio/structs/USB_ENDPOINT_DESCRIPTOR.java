/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the USB
 * endpoint descriptor (7 bytes); bit 7 of the address marks an IN endpoint.
 */
package de.thesycon.usbio.structs;

public class USB_ENDPOINT_DESCRIPTOR extends USB_COMMON_DESCRIPTOR {

    public int bEndpointAddress;
    public int bmAttributes;
    public int wMaxPacketSize;
    public int bInterval;

    @Override
    public void parseByteArray(byte[] data) {
        super.parseByteArray(data);
        bEndpointAddress = u8(data, 2);
        bmAttributes = u8(data, 3);
        wMaxPacketSize = u16(data, 4);
        bInterval = u8(data, 6);
    }
}
