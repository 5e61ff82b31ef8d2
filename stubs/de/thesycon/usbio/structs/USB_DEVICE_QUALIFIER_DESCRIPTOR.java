/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the USB
 * device qualifier descriptor (10 bytes).
 */
package de.thesycon.usbio.structs;

public class USB_DEVICE_QUALIFIER_DESCRIPTOR extends USB_COMMON_DESCRIPTOR {

    public int bcdUSB;
    public int bDeviceClass;
    public int bDeviceSubClass;
    public int bDeviceProtocol;
    public int bMaxPacketSize0;
    public int bNumConfigurations;
    public int bReserved;

    @Override
    public void parseByteArray(byte[] data) {
        super.parseByteArray(data);
        bcdUSB = u16(data, 2);
        bDeviceClass = u8(data, 4);
        bDeviceSubClass = u8(data, 5);
        bDeviceProtocol = u8(data, 6);
        bMaxPacketSize0 = u8(data, 7);
        bNumConfigurations = u8(data, 8);
        bReserved = u8(data, 9);
    }
}
