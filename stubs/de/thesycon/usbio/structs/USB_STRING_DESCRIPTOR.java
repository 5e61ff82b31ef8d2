/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the USB
 * string descriptor, its text in UTF-16LE after the length and type.
 */
package de.thesycon.usbio.structs;

import java.nio.charset.StandardCharsets;

public class USB_STRING_DESCRIPTOR extends USB_COMMON_DESCRIPTOR {

    public String Str;

    public void parseByteArray(byte[] data, byte length) {
        super.parseByteArray(data);
        Str = new String(data, 2, Math.max(0, Math.min(length & 0xFF, data.length) - 2), StandardCharsets.UTF_16LE);
    }
}
