/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves. Its one
 * attached device, number 0, is reached over a loopback socket named by the system property
 * usbio.device (host:port); with the property unset, or nothing listening there, no device is
 * attached. The device hands out a device descriptor and a configuration with one interface, one
 * bulk OUT endpoint (0x02) and one bulk IN endpoint (0x81); the bulk pipes (UsbIoPipe) carry
 * their data over the socket.
 */
package de.thesycon.usbio;

import de.thesycon.usbio.structs.USBIO_DATA_BUFFER;
import de.thesycon.usbio.structs.USBIO_DRIVER_INFO;
import de.thesycon.usbio.structs.USBIO_SET_CONFIGURATION;
import de.thesycon.usbio.structs.USB_DEVICE_DESCRIPTOR;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class UsbIo implements UsbIoErrorCodes {

    public static final String DEVICE_PROPERTY = "usbio.device";

    static final byte ENDPOINT_BULK_OUT = 0x02;
    static final byte ENDPOINT_BULK_IN = (byte) 0x81;

    private static final byte[] DEVICE_DESCRIPTOR = {
        18, 1, 0x00, 0x02, (byte) 0xFF, 0, 0, 64,
        0x34, 0x12, 0x78, 0x56, 0x00, 0x01, 0, 0, 0, 1
    };

    private static final byte[] CONFIGURATION_DESCRIPTOR = {
        9, 2, 32, 0, 1, 1, 0, (byte) 0x80, 50,
        9, 4, 0, 0, 2, (byte) 0xFF, 0, 0, 0,
        7, 5, ENDPOINT_BULK_OUT, 2, 64, 0, 0,
        7, 5, ENDPOINT_BULK_IN, 2, 64, 0, 0
    };

    private static Socket s_device;
    private static String s_strDeviceAddress;

    private boolean m_blnOpen;

    /**
     * The socket of the attached device, connected on first use; null when no device is attached.
     */
    static synchronized Socket device() {
        String strAddress = System.getProperty(DEVICE_PROPERTY);
        if (strAddress == null) {
            return null;
        }
        if (s_device != null && !strAddress.equals(s_strDeviceAddress)) {
            detach(s_device);
        }
        if (s_device == null) {
            String[] address = strAddress.split(":");
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 1000);
            } catch (IOException ex) {
                return null;
            }
            s_device = socket;
            s_strDeviceAddress = strAddress;
        }
        return s_device;
    }

    /**
     * The device went away: the next open connects again.
     */
    static synchronized void detach(Socket socket) {
        try {
            socket.close();
        } catch (IOException ex) {
        }
        if (s_device == socket) {
            s_device = null;
        }
    }

    /**
     * This stub returns a fixed 1 and ignores strGUID, whereas the driver API builds a list of the
     * present devices that offer that interface.
     */
    public static long createDeviceList(String strGUID) {
        return 1;
    }

    public static void destroyDeviceList(long deviceList) {
    }

    public static String errorText(int intStatus) {
        switch (intStatus) {
            case USBIO_ERR_SUCCESS: return "No error";
            case USBIO_ERR_DEVICE_NOT_PRESENT: return "Device not present";
            case USBIO_ERR_NOT_BOUND: return "Device not opened or pipe not bound";
            case USBIO_ERR_TIMEOUT: return "Timeout";
            default: return "Error 0x" + Integer.toHexString(intStatus);
        }
    }

    public int open(int intDeviceNumber, long deviceList, String strGUID) {
        if (intDeviceNumber != 0 || device() == null) {
            return USBIO_ERR_DEVICE_NOT_PRESENT;
        }
        m_blnOpen = true;
        return USBIO_ERR_SUCCESS;
    }

    public void close() {
        m_blnOpen = false;
    }

    public int getDeviceDescriptor(USB_DEVICE_DESCRIPTOR descriptor) {
        if (!m_blnOpen) {
            return USBIO_ERR_NOT_BOUND;
        }
        descriptor.parseByteArray(DEVICE_DESCRIPTOR);
        return USBIO_ERR_SUCCESS;
    }

    /**
     * This stub ignores descriptorIndex, so any index yields the one configuration; on real USB,
     * an index past the device's configurations gets an error.
     */
    public int getConfigurationDescriptor(USBIO_DATA_BUFFER buffer, byte descriptorIndex) {
        if (!m_blnOpen) {
            return USBIO_ERR_NOT_BOUND;
        }
        int intLength = Math.min(CONFIGURATION_DESCRIPTOR.length, buffer.getNumberOfBytesToTransfer());
        System.arraycopy(CONFIGURATION_DESCRIPTOR, 0, buffer.Buffer(), 0, intLength);
        buffer.setBytesTransferred(intLength);
        return USBIO_ERR_SUCCESS;
    }

    public int unconfigureDevice() {
        return m_blnOpen ? USBIO_ERR_SUCCESS : USBIO_ERR_NOT_BOUND;
    }

    /**
     * This stub accepts any configuration without sending a request to the device, unlike the
     * driver API, which issues SET_CONFIGURATION.
     */
    public int setConfiguration(USBIO_SET_CONFIGURATION configuration) {
        return m_blnOpen ? USBIO_ERR_SUCCESS : USBIO_ERR_NOT_BOUND;
    }

    /**
     * This stub fills in fixed numbers instead of reading them from an installed driver.
     */
    public int getDriverInfo(USBIO_DRIVER_INFO driverInfo) {
        driverInfo.APIVersion = 0x0100;
        driverInfo.DriverVersion = 0x0100;
        driverInfo.DriverBuildNumber = 1;
        driverInfo.Flags = 0;
        return USBIO_ERR_SUCCESS;
    }
}
