/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the USB
 * interface descriptor (9 bytes).
 */
package de.thesycon.usbio.structs;

public class USB_INTERFACE_DESCRIPTOR extends USB_COMMON_DESCRIPTOR {

    public int bInterfaceNumber;
    public int bAlternateSetting;
    public int bNumEndpoints;
    public int bInterfaceClass;
    public int bInterfaceSubClass;
    public int bInterfaceProtocol;
    public int iInterface;

    @Override
    public void parseByteArray(byte[] data) {
        super.parseByteArray(data);
        bInterfaceNumber = u8(data, 2);
        bAlternateSetting = u8(data, 3);
        bNumEndpoints = u8(data, 4);
        bInterfaceClass = u8(data, 5);
        bInterfaceSubClass = u8(data, 6);
        bInterfaceProtocol = u8(data, 7);
        iInterface = u8(data, 8);
    }
}
