/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the status
 * codes its calls return, as USBComm reads them (0 is success).
 */
package de.thesycon.usbio;

public interface UsbIoErrorCodes {

    int USBIO_ERR_SUCCESS = 0;
    int USBIO_ERR_DEVICE_NOT_PRESENT = 0xE0001001;
    int USBIO_ERR_NOT_BOUND = 0xE0001002;
    /**
     * A transfer that did not end within its timeout; USBComm resets the pipe on it.
     */
    int USBIO_ERR_TIMEOUT = 0xE000100C;
}
