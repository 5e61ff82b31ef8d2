/*
 * Builds one USBComm with a timeout (100 when none is given) and hands out a single cached UComm
 * wrapped around it, so every caller of getDeviceInstance shares the same USB link.
 * destroyUSBCommunication closes that link.
 */
package communications.usb;

import java.util.logging.Level;
import java.util.logging.Logger;

public class USBComm1 {

    private USBComm m_usbUSBComm;
    private UComm uComm;

    public USBComm1() {
        this(100);
    }

    public USBComm1(int intTimeout) {
        m_intTimeout = intTimeout;
        initializeUSBComm();
    }

    private void initializeUSBComm() {
        m_usbUSBComm = new USBComm(m_intTimeout);
    }

    /**
     * The timeout is changed on the shared USBComm before the cached instance is returned, so the
     * new value also applies to anyone already holding that instance.
     */
    public synchronized UComm getDeviceInstance(int deviceIndex, int intTimeout) {
        m_intTimeout = intTimeout;
        m_usbUSBComm.setTimeout(m_intTimeout);
        return getDeviceInstance(deviceIndex);
    }

    public synchronized UComm getDeviceInstance(int deviceIndex) {
        try {
            if (uComm == null) {
                uComm = new UComm(m_usbUSBComm);
            }
            return uComm;
        } catch (Exception ex) {
            Logger.getLogger(USBComm1.class.getName()).log(Level.SEVERE, "Could not create/open USB connection", ex);
            return null;
        }
    }

    public boolean portExists(String comPort) {
        return true;
    }

    public String[] getPorts() {
        return null;
    }

    private void printPorts() {
    }

    public void destroyUSBCommunication() {
        m_usbUSBComm.closeUSBComm();
    }
    private int m_intTimeout;
}
