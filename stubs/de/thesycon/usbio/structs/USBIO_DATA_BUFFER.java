/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: a buffer of
 * one synchronous transfer or descriptor request.
 */
package de.thesycon.usbio.structs;

public class USBIO_DATA_BUFFER {

    private final byte[] m_buffer;
    private int m_intNumberOfBytesToTransfer;
    private int m_intBytesTransferred;

    public USBIO_DATA_BUFFER(int intSize) {
        m_buffer = new byte[intSize];
        m_intNumberOfBytesToTransfer = intSize;
    }

    public byte[] Buffer() {
        return m_buffer;
    }

    public int getNumberOfBytesToTransfer() {
        return m_intNumberOfBytesToTransfer;
    }

    public void setNumberOfBytesToTransfer(int intNumberOfBytesToTransfer) {
        m_intNumberOfBytesToTransfer = Math.min(intNumberOfBytesToTransfer, m_buffer.length);
    }

    public int getBytesTransferred() {
        return m_intBytesTransferred;
    }

    public void setBytesTransferred(int intBytesTransferred) {
        m_intBytesTransferred = intBytesTransferred;
    }
}
