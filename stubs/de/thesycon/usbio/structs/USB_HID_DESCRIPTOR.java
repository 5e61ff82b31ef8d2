/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the HID class
 * descriptor (9 bytes, one class descriptor listed).
 */
package de.thesycon.usbio.structs;

public class USB_HID_DESCRIPTOR extends USB_COMMON_DESCRIPTOR {

    public int bcdHID;
    public int bCountryCode;
    public int bNumDescriptors;
    public int bDescriptorType1;
    public int wDescriptorLength1;

    @Override
    public void parseByteArray(byte[] data) {
        super.parseByteArray(data);
        bcdHID = u16(data, 2);
        bCountryCode = u8(data, 4);
        bNumDescriptors = u8(data, 5);
        bDescriptorType1 = u8(data, 6);
        wDescriptorLength1 = u16(data, 7);
    }
}
