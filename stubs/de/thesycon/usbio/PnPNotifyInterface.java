/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the handler
 * of the driver's plug and play notifications.
 */
package de.thesycon.usbio;

public interface PnPNotifyInterface {

    void onAdd();

    void onRemove();
}
