/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the
 * configuration to set on a device, with one setting for each of its interfaces.
 */
package de.thesycon.usbio.structs;

public class USBIO_SET_CONFIGURATION {

    public static final int MAX_INTERFACES = 32;

    public int ConfigurationIndex;
    public int NbOfInterfaces;
    public USBIO_INTERFACE_SETTING[] InterfaceList = new USBIO_INTERFACE_SETTING[MAX_INTERFACES];

    public USBIO_SET_CONFIGURATION() {
        for (int i = 0; i < InterfaceList.length; i++) {
            InterfaceList[i] = new USBIO_INTERFACE_SETTING();
        }
    }
}
