/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the setting of
 * one interface in USBIO_SET_CONFIGURATION.
 */
package de.thesycon.usbio.structs;

public class USBIO_INTERFACE_SETTING {

    public int InterfaceIndex;
    public int AlternateSettingIndex;
    public int MaximumTransferSize;
}
