/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: a pipe bound
 * to one bulk endpoint of the stand-in device (see UsbIo). The OUT pipe writes to the device's
 * socket, the IN pipe reads from it, each within the timeout it is given.
 */
package de.thesycon.usbio;

import de.thesycon.usbio.structs.USBIO_DATA_BUFFER;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class UsbIoPipe extends UsbIo {

    private byte m_endpointAddress;
    private boolean m_blnBound;

    public int bind(int intDeviceNumber, byte endpointAddress, long deviceList, String strGUID) {
        if (endpointAddress != ENDPOINT_BULK_OUT && endpointAddress != ENDPOINT_BULK_IN) {
            return USBIO_ERR_NOT_BOUND;
        }
        int intStatus = open(intDeviceNumber, deviceList, strGUID);
        m_endpointAddress = endpointAddress;
        m_blnBound = (intStatus == USBIO_ERR_SUCCESS);
        return intStatus;
    }

    public int unbind() {
        m_blnBound = false;
        return USBIO_ERR_SUCCESS;
    }

    /**
     * Drops what the device sent and nobody read, so a late answer is not taken for the next.
     */
    public int resetPipe() {
        Socket device = m_blnBound ? device() : null;
        if (device == null) {
            return USBIO_ERR_NOT_BOUND;
        }
        try {
            if (m_endpointAddress == ENDPOINT_BULK_IN) {
                device.getInputStream().skip(device.getInputStream().available());
            }
            return USBIO_ERR_SUCCESS;
        } catch (IOException ex) {
            detach(device);
            return USBIO_ERR_DEVICE_NOT_PRESENT;
        }
    }

    /**
     * This stub ignores intTimeout: the socket write blocks as long as it must, whereas the driver
     * API ends the transfer with a timeout status.
     */
    public int writeSync(USBIO_DATA_BUFFER buffer, int intTimeout) {
        Socket device = m_blnBound && m_endpointAddress == ENDPOINT_BULK_OUT ? device() : null;
        if (device == null) {
            return USBIO_ERR_NOT_BOUND;
        }
        try {
            device.getOutputStream().write(buffer.Buffer(), 0, buffer.getNumberOfBytesToTransfer());
            buffer.setBytesTransferred(buffer.getNumberOfBytesToTransfer());
            return USBIO_ERR_SUCCESS;
        } catch (IOException ex) {
            detach(device);
            return USBIO_ERR_DEVICE_NOT_PRESENT;
        }
    }

    public int readSync(USBIO_DATA_BUFFER buffer, int intTimeout) {
        int intCount = read(buffer.Buffer(), buffer.getNumberOfBytesToTransfer(), intTimeout);
        buffer.setBytesTransferred(Math.max(intCount, 0));
        return intCount < 0 ? intCount : USBIO_ERR_SUCCESS;
    }

    /**
     * This stub completes the read at once with a socket timeout of 0, which waits without limit,
     * whereas the driver API only queues the buffer for a later wait.
     */
    public int read(UsbIoBuf buffer) {
        int intCount = read(buffer.BufferMem, buffer.BufferMem.length, 0);
        buffer.BytesTransferred = Math.max(intCount, 0);
        return intCount < 0 ? intCount : USBIO_ERR_SUCCESS;
    }

    /**
     * One bulk IN transfer: the bytes count, or a negative status.
     */
    private int read(byte[] buffer, int intLength, int intTimeout) {
        Socket device = m_blnBound && m_endpointAddress == ENDPOINT_BULK_IN ? device() : null;
        if (device == null) {
            return USBIO_ERR_NOT_BOUND;
        }
        try {
            device.setSoTimeout(intTimeout);
            int intCount = device.getInputStream().read(buffer, 0, intLength);
            if (intCount >= 0) {
                return intCount;
            }
        } catch (SocketTimeoutException ex) {
            return USBIO_ERR_TIMEOUT;
        } catch (IOException ex) {
        }
        detach(device);
        return USBIO_ERR_DEVICE_NOT_PRESENT;
    }
}
