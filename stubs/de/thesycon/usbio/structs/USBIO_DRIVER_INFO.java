/*
 * Stand-in for the USBIO driver API, a Windows USB driver that no registry serves: the version of
 * the driver.
 */
package de.thesycon.usbio.structs;

public class USBIO_DRIVER_INFO {

    public int APIVersion;
    public int DriverVersion;
    public int DriverBuildNumber;
    public int Flags;
}
