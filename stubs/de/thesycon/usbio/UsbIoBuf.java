/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: a buffer of
 * an asynchronous pipe read.
 */
package de.thesycon.usbio;

public class UsbIoBuf {

    public byte[] BufferMem;
    public int BytesTransferred;
}
