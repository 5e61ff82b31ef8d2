/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the USB
 * configuration descriptor (9 bytes).
 */
package de.thesycon.usbio.structs;

public class USB_CONFIGURATION_DESCRIPTOR extends USB_COMMON_DESCRIPTOR {

    public int wTotalLength;
    public int bNumInterfaces;
    public int bConfigurationValue;
    public int iConfiguration;
    public int bmAttributes;
    public int MaxPower;

    @Override
    public void parseByteArray(byte[] data) {
        super.parseByteArray(data);
        wTotalLength = u16(data, 2);
        bNumInterfaces = u8(data, 4);
        bConfigurationValue = u8(data, 5);
        iConfiguration = u8(data, 6);
        bmAttributes = u8(data, 7);
        MaxPower = u8(data, 8);
    }
}
