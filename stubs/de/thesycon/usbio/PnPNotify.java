/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves. The stand-in
 * has no plug and play events of its own: onAdd and onRemove of the handler are called by whoever
 * plugs the stand-in device in or out.
 */
package de.thesycon.usbio;

public class PnPNotify {

    private final PnPNotifyInterface m_handler;

    public PnPNotify(PnPNotifyInterface handler) {
        m_handler = handler;
    }

    public int enablePnPNotification(String strGUID) {
        return m_handler == null ? UsbIoErrorCodes.USBIO_ERR_NOT_BOUND : UsbIoErrorCodes.USBIO_ERR_SUCCESS;
    }

    public int disablePnPNotification(String strGUID) {
        return UsbIoErrorCodes.USBIO_ERR_SUCCESS;
    }
}
