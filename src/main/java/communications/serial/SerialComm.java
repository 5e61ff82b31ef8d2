/*
 * Static helpers for serial ports. They list the serial ports PureJavaComm reports, check whether
 * a named port exists or can be opened, and build SComm devices. One shared owner name, changed
 * through setPortOwner, is passed to every device created and every trial open here. checkPort
 * also compares it with the current owner when it finds a port busy.
 */
package communications.serial;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.PureJavaComm;
import purejavacomm.SerialPort;

/**
 * This class provide methods that can do basic configuration and some status
 * query of serial ports.
 *
 */
public abstract class SerialComm {

    // Owner name for serial port
    private static String m_strOwnerName = SComm.DEFAULT_OWNER_NAME;

    //Get the current driver version
    public static String getVersion() {
        return PureJavaComm.getVersion();
    }

    //Set a new owner
    public static void setPortOwner(String strPortOwnerName) {
        // Affects only devices created and checks made after this call; existing SComm instances
        // keep the owner they were built with.
        m_strOwnerName = strPortOwnerName;
    }

    // Get a list of the available ports
    public static String[] getPorts() {
        // Names come out in HashSet iteration order, not in the order the library enumerates them.
        return (String[]) listPorts().toArray(new String[0]);
    }

    //Get a hash set with the available serial ports
    private static HashSet listPorts() {
        // Only PORT_SERIAL identifiers are kept, so other port types never appear in the result.
        // Any repeated name is kept once.
        HashSet portList = new HashSet();

        Enumeration enPortList = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portID;
        while (enPortList.hasMoreElements()) {
            portID = (CommPortIdentifier) enPortList.nextElement();
            if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                portList.add(portID.getName());
            }
        }

        return portList;
    }

    public static boolean portExists(String strPortName) {
        // Matching ignores case, so "com1" finds a port named COM1. Non-serial ports never match.
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            CommPortIdentifier portID = (CommPortIdentifier) portList.nextElement();
            if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (portID.getName().equalsIgnoreCase(strPortName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static SComm getDeviceInstance(String strPortName, int intBaudRate, int intDataBits, int intStopBits, int intParity, int intTimeout) {
        try {
            // The device is returned even when the port is not found. It then stays unopened and
            // isOpen reports false.
            SComm commDevice = new SComm(m_strOwnerName, strPortName,
                    intBaudRate, intDataBits, intStopBits,
                    intParity, intTimeout);
            if (portExists(strPortName)) {
                commDevice.openPort();
            }
            return commDevice;
        } catch (Exception ex) {
            // openPort logs its own failures, so this catch only handles exceptions escaping
            // construction or opening, and returns null.
            Logger.getLogger(SerialComm.class.getName()).log(Level.SEVERE, "Could not create/open serial port", ex);
            return null;
        }
    }

    public static SComm getDeviceInstance() {
        try {
            SComm commDevice = new SComm(m_strOwnerName);
            // Opens the COM1 default without first checking that the port exists.
            commDevice.openPort();
            return commDevice;
        } catch (Exception ex) {
            Logger.getLogger(SerialComm.class.getName()).log(Level.SEVERE, "Could not create/open serial port", ex);
            return null;
        }
    }

    //Way to check if a port is available
    public static boolean checkPort(String strPortName) {
        CommPortIdentifier portID;

        try {
            // An unknown name throws here, and checkPort returns false.
            portID = CommPortIdentifier.getPortIdentifier(strPortName);
        } catch (NoSuchPortException ex) {
            Logger.getLogger(SerialComm.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        try {
            // open and close the port to test its availability
            SerialPort serialPort = (SerialPort) portID.open(m_strOwnerName, 1);
            Logger.getLogger(SerialComm.class.getName()).log(Level.INFO, "SERIAL PORT AVAILABLE: {0}", strPortName);
            serialPort.close();
        } catch (PortInUseException ex) {
            String strPortOwner = portID.getCurrentOwner();
            // A busy port still counts as available when its current owner matches the shared
            // owner name, ignoring case, for example one opened by a device from
            // getDeviceInstance.
            if (m_strOwnerName.equalsIgnoreCase(strPortOwner)) {
                Logger.getLogger(SerialComm.class.getName()).log(Level.INFO, "SERIAL PORT AVAILABLE: {0}", strPortName);
                return true;
            }
            Logger.getLogger(SerialComm.class.getName()).log(Level.WARNING, "SERIAL PORT UNAVAILABLE: {0}", strPortName);
            return false;
        }

        return true;
    }
}
