/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the USB device
 * descriptor (18 bytes).
 */
package de.thesycon.usbio.structs;

public class USB_DEVICE_DESCRIPTOR extends USB_COMMON_DESCRIPTOR {

    public int bcdUSB;
    public int bDeviceClass;
    public int bDeviceSubClass;
    public int bDeviceProtocol;
    public int bMaxPacketSize0;
    public int idVendor;
    public int idProduct;
    public int bcdDevice;
    public int iManufacturer;
    public int iProduct;
    public int iSerialNumber;
    public int bNumConfigurations;

    @Override
    public void parseByteArray(byte[] data) {
        super.parseByteArray(data);
        bcdUSB = u16(data, 2);
        bDeviceClass = u8(data, 4);
        bDeviceSubClass = u8(data, 5);
        bDeviceProtocol = u8(data, 6);
        bMaxPacketSize0 = u8(data, 7);
        idVendor = u16(data, 8);
        idProduct = u16(data, 10);
        bcdDevice = u16(data, 12);
        iManufacturer = u8(data, 14);
        iProduct = u8(data, 15);
        iSerialNumber = u8(data, 16);
        bNumConfigurations = u8(data, 17);
    }
}
