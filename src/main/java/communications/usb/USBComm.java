package communications.usb;

import de.thesycon.usbio.PnPNotify;
import de.thesycon.usbio.PnPNotifyInterface;
import de.thesycon.usbio.UsbIo;
import de.thesycon.usbio.UsbIoBuf;
import de.thesycon.usbio.UsbIoErrorCodes;
import de.thesycon.usbio.UsbIoPipe;
import de.thesycon.usbio.structs.USBIO_DATA_BUFFER;
import de.thesycon.usbio.structs.USBIO_DRIVER_INFO;
import de.thesycon.usbio.structs.USBIO_SET_CONFIGURATION;
import de.thesycon.usbio.structs.USB_COMMON_DESCRIPTOR;
import de.thesycon.usbio.structs.USB_CONFIGURATION_DESCRIPTOR;
import de.thesycon.usbio.structs.USB_DEVICE_DESCRIPTOR;
import de.thesycon.usbio.structs.USB_DEVICE_QUALIFIER_DESCRIPTOR;
import de.thesycon.usbio.structs.USB_ENDPOINT_DESCRIPTOR;
import de.thesycon.usbio.structs.USB_HID_DESCRIPTOR;
import de.thesycon.usbio.structs.USB_INTERFACE_DESCRIPTOR;
import de.thesycon.usbio.structs.USB_STRING_DESCRIPTOR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Scans the devices attached under GUID, configures device number 0, and binds one bulk OUT pipe
 * and one bulk IN pipe to it. It notifies change listeners when the driver reports a device added
 * or removed.
 */
public class USBComm implements PnPNotifyInterface, UsbIoErrorCodes {

    private static final String GUID = "{19EA3374-338C-455c-82E5-52225FF2AF69}";
    private UsbIo m_UsbIo;
    private PnPNotify m_PnPNotify;
    private long m_lngDeviceListHandle;
    /**
     * 0x7ff is 2047 bytes. A longer descriptor set is cut off, and parsing stops at the first
     * descriptor that no longer fits.
     */
    private static final int MAX_DESCRIPTOR_BUFFER_SIZE = 0x7ff;
    protected HashMap<Integer, USB_DEVICE_DESCRIPTOR> m_deviceList;

    protected UsbIoPipe m_UsbIoPipe_Writing;
    protected UsbIoPipe m_UsbIoPipe_Reading;

    /**
     * This is read on every transfer, so setTimeout applies from the next writeSync or readSync.
     */
    private int m_intTimeout;

    private static final short CONFIG_INDEX = 0;
    private static final short CONFIG_NB_OF_INTERFACES = 1;
    private static final short CONFIG_INTERFACE = 0;
    private static final short CONFIG_ALT_SETTING = 0;
    private static final int CONFIG_TRAN_SIZE = 64;
    /**
     * These are static and rewritten by every scan. They keep their old values when a scan finds
     * no endpoint.
     */
    private static byte ENDPOINT_ADDRESS_BULKOUT;
    private static byte ENDPOINT_ADDRESS_BULKIN;
    private static final int DEVICE_NUMBER = 0;
    /**
     * Holds the descriptors parsed by the most recent getConfigurationDescriptor call, in device
     * order.
     */
    private ArrayList configDescriptors = new ArrayList();
    private List<ChangeListener> listeners;
    private boolean usbAdded;

    /**
     * PnP notification is requested before the first scan. A failure to enable it is only logged,
     * and the scan runs anyway.
     */
    public USBComm(int intTimeout) {
        m_intTimeout = intTimeout;
        m_UsbIo = new UsbIo();

        // Register this object as handler for the PnP notifications of the driver
        this.m_PnPNotify = new PnPNotify(this);

        if (this.m_PnPNotify.enablePnPNotification(GUID) != 0) {
            Logger.getLogger(USBComm.class.getName()).info("Enable Pnp Notification Error\n");
        } else {
            Logger.getLogger(USBComm.class.getName()).info("Pnp Notification successful\n");
        }

        // A copy-on-write list lets a listener add or remove listeners while fireChange is
        // iterating.
        this.listeners = new CopyOnWriteArrayList<>();
        // This stays false even when the constructor's scan finds a device; only onAdd sets it.
        this.usbAdded = false;
        initUSBCommunication();
    }

    private void initUSBCommunication() {

        Logger.getLogger(USBComm.class.getName()).info("Initializing the USB communication ...");

        listUSBDevices();

        // Initialize first USB device in the list
        if (m_deviceList.isEmpty()) {
            Logger.getLogger(USBComm.class.getName()).info("No Drive Connected.");
        } else {
            Logger.getLogger(USBComm.class.getName()).info("An USB device was found attached to the USBIO driver.");
            // Device number 0 is opened whatever numbers the scan found. The endpoint addresses
            // bound later are the ones the scan left in the static fields.
            initDevice(DEVICE_NUMBER);
        }

        Logger.getLogger(USBComm.class.getName()).info("USB initialization complete.");
    }

    /**
     * This function include two major parts: First, it collects the device
     * descriptors of the connected devices. Second, it retrieves the
     * configuration descriptor, parsing the incoming bytes in the USB cable.
     * Those parsed data are used to extract the bulk in and bulk out endpoint
     * addresses used during the initialization of the USB communication
     */
    private void listUSBDevices() {

        // A fresh map on each scan drops devices that are no longer present.
        m_deviceList = new HashMap<Integer, USB_DEVICE_DESCRIPTOR>();

        // Create the list of all USBIO devices.
        // Call this function after each PnP event to
        // update the device list.
        UsbIo.destroyDeviceList(m_lngDeviceListHandle);
        m_lngDeviceListHandle = UsbIo.createDeviceList(GUID);

        // Loop over all possible device numbers.
        for (int intDeviceNumber = 0; intDeviceNumber < 0x80; intDeviceNumber++) {
            int intStatus = m_UsbIo.open(intDeviceNumber, m_lngDeviceListHandle, GUID);
            if (intStatus == 0) {
                USB_DEVICE_DESCRIPTOR deviceDescriptor = new USB_DEVICE_DESCRIPTOR();
                intStatus = m_UsbIo.getDeviceDescriptor(deviceDescriptor);
                // This must run while m_UsbIo is open, between open and close. Its string result
                // is dropped; only configDescriptors, refilled on each call, is used.
                getConfigurationDescriptor();
                // Every endpoint descriptor overwrites the earlier one, so the last IN and the
                // last OUT endpoint in the list win. The fields are static, so one scan sets them
                // for all instances, and with several devices the last device opened in the loop
                // decides them.
                for (Object descriptor : configDescriptors) {
                    if (descriptor instanceof USB_ENDPOINT_DESCRIPTOR) {
                        // the direction bit distinguishes IN from OUT endpoints
                        if ((((USB_ENDPOINT_DESCRIPTOR) descriptor).bEndpointAddress & 0x80) != 0) {
                            // For example, address 0x81 has bit 7 set and is stored here, while
                            // 0x02 takes the OUT branch.
                            ENDPOINT_ADDRESS_BULKIN = (byte) ((USB_ENDPOINT_DESCRIPTOR) descriptor).bEndpointAddress;
                        } else {
                            ENDPOINT_ADDRESS_BULKOUT = (byte) ((USB_ENDPOINT_DESCRIPTOR) descriptor).bEndpointAddress;
                        }
                    }
                }

                // Keys are the device numbers that opened, so gaps stay as gaps and indices never
                // shift down.
                m_deviceList.put(intDeviceNumber, deviceDescriptor);
            }

            // Close runs for every number, including ones that failed to open, so m_UsbIo is free
            // for the next open and for initDevice.
            m_UsbIo.close();
        }
    }

    /**
     * OPen the USB connection, set needed parameters and initialize the pipe
     * for both reading and writing
     *
     * @param intDeviceNumber
     */
    private void initDevice(int intDeviceNumber) {
        int intStatus = m_UsbIo.open(intDeviceNumber, m_lngDeviceListHandle, GUID);

        if (intStatus == 0) {
            // unconfigures the device to make sure no other tool has configured it before.
            m_UsbIo.unconfigureDevice();
            // The configuration must be set after unconfiguring and before binding, because the
            // bulk endpoints exist only in a configured device.
            setConfiguration();
            // release the pipes of an earlier setup, then bind the piping from USB to Java
            closePipeWriting();
            closePipeReading();
            m_UsbIoPipe_Writing = initPipe_Writing(intDeviceNumber);
            m_UsbIoPipe_Reading = initPipe_Reading(intDeviceNumber);
        } else {
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "It was not possible to open the USB device: {0}", UsbIo.errorText(intStatus));
        }
    }

    /**
     * Simply set the configuration of the cable instantiating appropriate
     * methods from UsBIO.dll
     */
    private void setConfiguration() {
        USBIO_SET_CONFIGURATION deviceConfiguration = new USBIO_SET_CONFIGURATION();
        deviceConfiguration.ConfigurationIndex = CONFIG_INDEX;
        deviceConfiguration.NbOfInterfaces = CONFIG_NB_OF_INTERFACES;
        // Only InterfaceList[0] is filled, matching NbOfInterfaces of 1. Transfers on it are
        // limited to 64 bytes.
        deviceConfiguration.InterfaceList[0].InterfaceIndex = CONFIG_INTERFACE;
        deviceConfiguration.InterfaceList[0].AlternateSettingIndex = CONFIG_ALT_SETTING;
        deviceConfiguration.InterfaceList[0].MaximumTransferSize = CONFIG_TRAN_SIZE;

        int intStatus = m_UsbIo.setConfiguration(deviceConfiguration);
        if (intStatus != 0) {
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "SetConfiguration: {0}", UsbIo.errorText(intStatus));
        } else {
            Logger.getLogger(USBComm.class.getName()).info("SetConfiguration ok");
        }
    }

    /**
     * Construct a pipe for writing in it incoming bytes from Java instructions
     *
     * @param intDeviceNumber the number of the device the pipe is bound to
     * @return the pipe bound to the bulk out endpoint
     */
    private UsbIoPipe initPipe_Writing(int intDeviceNumber) {
        UsbIoPipe usbIoPipe_Writing = new UsbIoPipe();
        int intStatus = usbIoPipe_Writing.bind(intDeviceNumber, ENDPOINT_ADDRESS_BULKOUT,
                m_lngDeviceListHandle, GUID);

        // Failures are only logged. The reset is still tried, and the pipe is returned whether or
        // not bind succeeded, so callers see no error here.
        if (intStatus != 0) {
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "Bind: {0}", UsbIo.errorText(intStatus));
        } else {
            Logger.getLogger(USBComm.class.getName()).info("Bind for writing ok");
        }

        intStatus = usbIoPipe_Writing.resetPipe();
        if (intStatus != 0) {
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "Reset Pipe for writing: {0}", UsbIo.errorText(intStatus));
        } else {
            Logger.getLogger(USBComm.class.getName()).info("Reset Pipe for writing ok");
        }
        return usbIoPipe_Writing;
    }

    /**
     * Construct a pipe for reading in it outgoing bytes from the device
     *
     * @param intDeviceNumber the number of the device the pipe is bound to
     * @return the pipe bound to the bulk in endpoint
     */
    private UsbIoPipe initPipe_Reading(int intDeviceNumber) {
        UsbIoPipe usbIoPipe_Reading = new UsbIoPipe();
        int intStatus = usbIoPipe_Reading.bind(intDeviceNumber, ENDPOINT_ADDRESS_BULKIN,
                m_lngDeviceListHandle, GUID);

        // This uses the same rule as the writing pipe: failures are logged and the pipe is
        // returned either way.
        if (intStatus != 0) {
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "Bind: {0}", UsbIo.errorText(intStatus));
        } else {
            Logger.getLogger(USBComm.class.getName()).info("Bind for reading ok");
        }

        intStatus = usbIoPipe_Reading.resetPipe();
        if (intStatus != 0) {
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "Reset Pipe for reading: {0}", UsbIo.errorText(intStatus));
        } else {
            Logger.getLogger(USBComm.class.getName()).info("Reset Pipe for reading ok");
        }
        return usbIoPipe_Reading;
    }

    /**
     * Unbind and close pipe used for writing
     */
    private void closePipeWriting() {
        // Without a device at setup the pipe was never created. The NullPointerException is
        // swallowed so closeUSBComm still closes the device and list.
        try {

            int intStatus = m_UsbIoPipe_Writing.unbind();
            if (intStatus != 0) {
                Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "Unbind: {0}", UsbIo.errorText(intStatus));
            } else {
                Logger.getLogger(USBComm.class.getName()).info("Unbind ok");
            }

            // Close the USB pipe
            m_UsbIoPipe_Writing.close();

        } catch (java.lang.NullPointerException npe) {
        }
    }

    /**
     * Unbind and close pipe used for reading
     */
    private void closePipeReading() {
        try {

            int intStatus = m_UsbIoPipe_Reading.unbind();
            if (intStatus != 0) {
                Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "Unbind: {0}", UsbIo.errorText(intStatus));
            } else {
                Logger.getLogger(USBComm.class.getName()).info("Unbind ok");
            }

            // Close the USB pipe
            m_UsbIoPipe_Reading.close();
        } catch (java.lang.NullPointerException npe) {
        }
    }

    /**
     * Ensures all pipes are disconnected, the USB device is closed, the list
     * of devices destroyed and the PnP notification disabled
     */
    public void closeUSBComm() {

        // Pipes are closed first, then the device, then the device list, and finally PnP
        // notifications are disabled.
        closePipeWriting();
        closePipeReading();
        //Close the USB device
        m_UsbIo.close();
        // Destroy list of USB devices
        UsbIo.destroyDeviceList(m_lngDeviceListHandle);
        m_PnPNotify.disablePnPNotification(GUID);
    }

    /**
     * Add a change listener to the list of listeners
     *
     * @param l the changeListener that will be added
     */
    public void addChangeListener(ChangeListener l) {
        // Null listeners are ignored instead of stored, so fireChange never calls a null.
        if (l == null) {
            return;
        }
        listeners.add(l);
    }

    /**
     * Remove a change listener from the list of listeners
     *
     * @param l the changeListener that will be removed
     */
    public void removeChangeListener(ChangeListener l) {
        // A null argument is ignored.
        if (l == null) {
            return;
        }
        listeners.remove(l);
    }

    /**
     * Fires a change event to the listeneres (if added)
     */
    private void fireChange() {
        listeners.forEach(l -> {
            // Each listener gets its own event whose source is this instance.
            l.stateChanged(new ChangeEvent(USBComm.this));
        });
    }

    /**
     * @return true if there is an USB drive connected
     */
    public boolean isUsbAdded() {
        return this.usbAdded;
    }

    // <editor-fold defaultstate="collapsed" desc="PnPNotifyInterface events">
    public void onAdd() {
        Logger.getLogger(USBComm.class.getName()).info("Drive was added!\n");
        // The rescan and device setup finish before the flag is set and listeners are told, so
        // listeners already see the new pipes.
        initUSBCommunication();
        usbAdded = true;
        fireChange();
    }

    public void onRemove() {
        Logger.getLogger(USBComm.class.getName()).info("Drive was removed!\n");
        // Only the flag and listeners are updated. The pipes and device list stay as they were
        // until the next onAdd or closeUSBComm.
        usbAdded = false;
        fireChange();
    }
    // </editor-fold>

    public void setTimeout(int intTimeout) {
        m_intTimeout = intTimeout;
    }

    public int getTimeout() {
        return m_intTimeout;
    }

    /*
     Gets the vendor ID of a specific device in the device list.
     <p>
     <p>
     @param intDeviceNumber The index of the device for which the vendor ID
     should be obtained.
     <p>
     @return The vendor ID of the selected device. If no such device is
     available it returns -1. Vendor IDs do not have negative values.
     */
    public int getVendorId(int intDeviceNumber) {
        int intVendorId = -1;

        // The lookup key is a device number from the last scan, not a position in the list, so a
        // gap returns -1.
        USB_DEVICE_DESCRIPTOR deviceDescriptor = m_deviceList.get(intDeviceNumber);
        if (deviceDescriptor != null) {
            intVendorId = deviceDescriptor.idVendor;
        }

        return intVendorId;
    }

    /*
     Gets the product ID of a specific device in the device list.
     <p>
     <p>
     @param intDeviceNumber The index of the device for which the product ID
     should be obtained.
     <p>
     @return The product ID of the selected device. If no such device is
     available it returns -1. Product IDs do not have negative values.
     */
    public int getProductId(int intDeviceNumber) {
        int intProductId = -1;

        // Same rule as getVendorId: device number key, -1 when that number is absent.
        USB_DEVICE_DESCRIPTOR deviceDescriptor = m_deviceList.get(intDeviceNumber);
        if (deviceDescriptor != null) {
            intProductId = deviceDescriptor.idProduct;
        }

        return intProductId;
    }

    /**
     * Gets driver information strings that identifies the installed USBIO driver
     * version and its properties.
     *
     * @return A string describing the USBIO driver version. If the driver
     * information cannot be obtained, null is returned as a return value.
     */
    public String getUSBDriverVersionInfo() {
        String strUSBDriverVersion = null;

        USBIO_DRIVER_INFO driverInfo = new USBIO_DRIVER_INFO();
        if (m_UsbIo.getDriverInfo(driverInfo) == 0) {
            // The high byte is printed in decimal as the major number and the low byte as two
            // decimal digits. For example, 0x021E gives "2.30".
            String strDriverVersion = String.format("%d.%02d", driverInfo.DriverVersion >> 8,
                    driverInfo.DriverVersion & 0xff);
            // Flag 0x10 selects "debug".
            String strChecked = (driverInfo.Flags & 0x10) != 0 ? "debug" : "release";
            // The API version is printed in hex. For example, 0x0210 gives "2.10". The byte cast
            // still prints unsigned, because %x on a negative Byte adds 2^8.
            String strAPIVersion = String.format("%x.%02x", driverInfo.APIVersion >> 8,
                    (byte) (driverInfo.APIVersion & 0xff));

            strUSBDriverVersion = "USBIO Driver Version " + strDriverVersion + " Build " + driverInfo.DriverBuildNumber + " (" + strChecked + "), API Version " + strAPIVersion;

            // add properties of driver DLL and driver
            if ((driverInfo.Flags & 0x20) != 0) {
                strUSBDriverVersion = strUSBDriverVersion + ", demo version";
            } else if ((driverInfo.Flags & 0x100) != 0) {
                if ((driverInfo.Flags & 0x200) != 0) {
                    strUSBDriverVersion = strUSBDriverVersion + ", vendor-specific light version";
                } else {
                    strUSBDriverVersion = strUSBDriverVersion + ", light version";
                }
            }

        }else{
            Logger.getLogger(USBComm.class.getName()).info("Get Driver information failed.");
        }

        return strUSBDriverVersion;
    }

    /**
     * The device must already be open. Returns null when the request fails.
     */
    private String getDeviceDescriptor() {
        USB_DEVICE_DESCRIPTOR deviceDescriptor = new USB_DEVICE_DESCRIPTOR();
        int intError = m_UsbIo.getDeviceDescriptor(deviceDescriptor);

        if (intError != 0) {
            return null;
        }

        return dumpDescriptor(deviceDescriptor);
    }

    /**
     * configDescriptors is cleared first, so a failed request leaves it empty. The method returns
     * null on failure, and on success it returns the dumps joined by newlines, starting from "".
     */
    private String getConfigurationDescriptor() {

        String strConfigurationDescriptor = null;
        configDescriptors.clear();

        try {
            // Create the byte buffer to receive the descriptor
            USBIO_DATA_BUFFER BufDesc = new USBIO_DATA_BUFFER(MAX_DESCRIPTOR_BUFFER_SIZE);
            //  Set size of the USBIO_DATA_BUFFER for the maximum Descriptor size
            //  Depending on descriptor contents stored in the attached device it may be necessary
            //  to adapt this number
            BufDesc.setNumberOfBytesToTransfer(MAX_DESCRIPTOR_BUFFER_SIZE);

            // Configuration Descriptor Variables
            byte descriptorIndex = 0;

            // get the discriptor from the device
            int err = m_UsbIo.getConfigurationDescriptor(BufDesc, descriptorIndex);
            if (err == 0) {
                strConfigurationDescriptor = "";

                // Clamping to the array length keeps pos + length within the buffer even if the
                // driver reports more bytes than it holds. For example, 32 bytes made of a 9-byte
                // configuration, a 9-byte interface and two 7-byte endpoints are visited at
                // offsets 0, 9, 18 and 25.
                int size = Math.min(BufDesc.getBytesTransferred(), BufDesc.Buffer().length);
                int pos = 0;
                while (pos < size) {
                    // each descriptor holds at least its length and type bytes and must fit in the received data
                    int length = BufDesc.Buffer()[pos] & 0xff;
                    // A zero length would leave pos unchanged and loop forever. A length running
                    // past size would copy bytes that were never received. Either one ends parsing
                    // and keeps the descriptors already collected.
                    if (length < 2 || pos + length > size) {
                        break;
                    }
                    // get the byte[] to parse
                    byte[] data = new byte[length];
                    System.arraycopy(BufDesc.Buffer(), pos, data, 0, length);
                    // dispatch the descriptor type and convert to descriptor Objects
                    switch (BufDesc.Buffer()[pos + 1]) {
                        case 1:
                            USB_DEVICE_DESCRIPTOR deviceDescriptor = new USB_DEVICE_DESCRIPTOR();
                            deviceDescriptor.parseByteArray(data);
                            strConfigurationDescriptor = strConfigurationDescriptor
                                    + dumpDescriptor(deviceDescriptor);
                            configDescriptors.add(deviceDescriptor);
                            break;

                        case 2:
                            USB_CONFIGURATION_DESCRIPTOR configurationDescriptor = new USB_CONFIGURATION_DESCRIPTOR();
                            configurationDescriptor.parseByteArray(data);
                            strConfigurationDescriptor = strConfigurationDescriptor
                                    + dumpDescriptor(configurationDescriptor);
                            configDescriptors.add(configurationDescriptor);
                            break;

                        case 3:
                            USB_STRING_DESCRIPTOR stringDescriptor = new USB_STRING_DESCRIPTOR();
                            // String descriptors also get the length byte, unlike the other types.
                            stringDescriptor.parseByteArray(data, BufDesc.Buffer()[pos]);
                            strConfigurationDescriptor = strConfigurationDescriptor
                                    + dumpDescriptor(stringDescriptor);
                            configDescriptors.add(stringDescriptor);
                            break;

                        case 4:
                            USB_INTERFACE_DESCRIPTOR interfaceDescriptor = new USB_INTERFACE_DESCRIPTOR();
                            interfaceDescriptor.parseByteArray(data);
                            strConfigurationDescriptor = strConfigurationDescriptor
                                    + dumpDescriptor(interfaceDescriptor);
                            configDescriptors.add(interfaceDescriptor);
                            break;

                        case 5:
                            USB_ENDPOINT_DESCRIPTOR endpointDescriptor = new USB_ENDPOINT_DESCRIPTOR();
                            endpointDescriptor.parseByteArray(data);
                            strConfigurationDescriptor = strConfigurationDescriptor
                                    + dumpDescriptor(endpointDescriptor);
                            configDescriptors.add(endpointDescriptor);
                            break;

                        case 6:
                            USB_DEVICE_QUALIFIER_DESCRIPTOR deviceQualifierDescriptor = new USB_DEVICE_QUALIFIER_DESCRIPTOR();
                            deviceQualifierDescriptor.parseByteArray(data);
                            strConfigurationDescriptor = strConfigurationDescriptor
                                    + dumpDescriptor(deviceQualifierDescriptor);
                            configDescriptors.add(deviceQualifierDescriptor);
                            break;

                        // Type 7 shares the configuration descriptor layout.
                        case 7:
                            // other speed configuration descriptor
                            USB_CONFIGURATION_DESCRIPTOR otherSpeedConfigurationDescriptor = new USB_CONFIGURATION_DESCRIPTOR();
                            otherSpeedConfigurationDescriptor.parseByteArray(data);
                            strConfigurationDescriptor = strConfigurationDescriptor
                                    + dumpDescriptor(otherSpeedConfigurationDescriptor);
                            configDescriptors.add(otherSpeedConfigurationDescriptor);
                            break;

                        // Type 33 (0x21) is the HID class descriptor.
                        case 33:
                            USB_HID_DESCRIPTOR hidDescriptor = new USB_HID_DESCRIPTOR();
                            hidDescriptor.parseByteArray(data);
                            strConfigurationDescriptor = strConfigurationDescriptor + dumpDescriptor(hidDescriptor);
                            configDescriptors.add(hidDescriptor);
                            break;

                        default:
                            break;
                    }

                    // Advancing by the descriptor's own length also steps over types the switch
                    // does not handle. The output gets only the newline below for them, and
                    // nothing is added to configDescriptors.
                    pos = pos + length;
                    strConfigurationDescriptor = strConfigurationDescriptor + "\n";
                }
            }
        } catch (java.lang.NumberFormatException nfe) {
        }

        return strConfigurationDescriptor;
    }

    private String dumpDeviceDescriptor(USB_DEVICE_DESCRIPTOR Desc) {
        // The casts make %x print unsigned, fixed-width hex. For example, idVendor 0xABCD cast to
        // short is negative, yet "%04x" still prints "abcd".
        return "Device Descriptor:\n"
                + "bLength            :   " + Desc.bLength + "\n"
                + "bDescriptorType    : 0x" + String.format("%02x", (byte) Desc.bDescriptorType) + "\n"
                + "bcdUSB             : 0x" + String.format("%04x", (short) Desc.bcdUSB) + "\n"
                + "bDeviceClass       : 0x" + String.format("%02x", (byte) Desc.bDeviceClass) + "\n"
                + "bDeviceSubClass    : 0x" + String.format("%02x", (byte) Desc.bDeviceSubClass) + "\n"
                + "bDeviceProtocol    : 0x" + String.format("%02x", (byte) Desc.bDeviceProtocol) + "\n"
                + "bMaxPacketSize0    :   " + Desc.bMaxPacketSize0 + "\n"
                + "idVendor           : 0x" + String.format("%04x", (short) Desc.idVendor) + "\n"
                + "idProduct          : 0x" + String.format("%04x", (short) Desc.idProduct) + "\n"
                + "bcdDevice          : 0x" + String.format("%04x", (short) Desc.bcdDevice) + "\n"
                + "iManufacturer      :   " + Desc.iManufacturer + "\n"
                + "iProduct           :   " + Desc.iProduct + "\n"
                + "iSerialNumber      :   " + Desc.iSerialNumber + "\n"
                + "bNumConfigurations :   " + Desc.bNumConfigurations;
    }

    private String dumpConfigurationDescriptor(USB_CONFIGURATION_DESCRIPTOR Desc) {
        return "Configuration Descriptor:\n"
                + "bLength            :   " + Desc.bLength + "\n"
                + "bDescriptorType    : 0x" + String.format("%02x", (byte) Desc.bDescriptorType) + "\n"
                + "wTotalLength       :   " + Desc.wTotalLength + "\n"
                + "bNumInterfaces     :   " + Desc.bNumInterfaces + "\n"
                + "bConfigurationValue:   " + Desc.bConfigurationValue + "\n"
                + "iConfiguration     :   " + Desc.iConfiguration + "\n"
                + "bmAttributes       : 0x" + String.format("%02x", (byte) Desc.bmAttributes) + "\n"
                + "MaxPower           :   " + String.format("%02x", (byte) Desc.MaxPower);
    }

    private String dumpStringDescriptor(USB_STRING_DESCRIPTOR Desc) {
        return "String Descriptor:\n"
                + "bLength            :   " + Desc.bLength + "\n"
                + "bDescriptorType    : 0x" + String.format("%02x", (byte) Desc.bDescriptorType) + "\n"
                + "DescriptorContents :   " + Desc.Str;
    }

    private String dumpInterfaceDescriptor(USB_INTERFACE_DESCRIPTOR Desc) {
        return "Interface Descriptor:\n"
                + "bLength            :   " + Desc.bLength + "\n"
                + "bDescriptorType    : 0x" + String.format("%02x", (byte) Desc.bDescriptorType) + "\n"
                + "bInterfaceNumber   :   " + Desc.bInterfaceNumber + "\n"
                + "bAlternateSetting  :   " + Desc.bAlternateSetting + "\n"
                + "bNumEndpoints      :   " + Desc.bNumEndpoints + "\n"
                + "bInterfaceClass    : 0x" + String.format("%02x", (byte) Desc.bInterfaceClass) + "\n"
                + "bInterfaceSubClass : 0x" + String.format("%02x", (byte) Desc.bInterfaceSubClass) + "\n"
                + "bInterfaceProtocol : 0x" + String.format("%02x", (byte) Desc.bInterfaceProtocol) + "\n"
                + "iInterface         :   " + Desc.iInterface;
    }

    private String dumpHIDDescriptor(USB_HID_DESCRIPTOR Desc) {
        return "HID Descriptor:\n"
                + "bLength            : " + Desc.bLength + "\n"
                + "bDescriptorType    : 0x" + String.format("%02x", (byte) Desc.bDescriptorType) + "\n"
                + "bcdHID             : 0x" + String.format("%04x", (short) Desc.bcdHID) + "\n"
                + "bCountryCode       : 0x" + String.format("%02x", (byte) Desc.bCountryCode) + "\n"
                + "bNumDescriptors    : 0x" + String.format("%02x", (byte) Desc.bNumDescriptors) + "\n"
                + "bDescriptorType    : 0x" + String.format("%02x", (byte) Desc.bDescriptorType1) + "\n"
                + "wDescriptorLength  : 0x" + String.format("%04x", (short) Desc.wDescriptorLength1);
    }

    private String dumpEndpointDescriptor(USB_ENDPOINT_DESCRIPTOR Desc) {
        return "Endpoint Descriptor:\n"
                + "bLength            :   " + Desc.bLength + "\n"
                + "bDescriptorType    : 0x" + String.format("%02x", (byte) Desc.bDescriptorType) + "\n"
                + "bEndpointAddress   : 0x" + String.format("%02x", (byte) Desc.bEndpointAddress) + "\n"
                + "bmAttributes       : 0x" + String.format("%02x", (byte) Desc.bmAttributes) + "\n"
                + "wMaxPacketSize     :   " + Desc.wMaxPacketSize + "\n"
                + "bInterval          :   " + Desc.bInterval;
    }

    private String dumpDeviceQualifierDescriptor(USB_DEVICE_QUALIFIER_DESCRIPTOR Desc) {
        return "Device Qualifier Descriptor:\n"
                + "bLength            :   " + Desc.bLength + "\n"
                + "bDescriptorType    : 0x" + String.format("%02x", (byte) Desc.bDescriptorType) + "\n"
                + "bcdUSB             : 0x" + String.format("%04x", (short) Desc.bcdUSB) + "\n"
                + "bDeviceClass       : 0x" + String.format("%02x", (byte) Desc.bDeviceClass) + "\n"
                + "bDeviceSubClass    : 0x" + String.format("%02x", (byte) Desc.bDeviceSubClass) + "\n"
                + "bDeviceProtocol    : 0x" + String.format("%02x", (byte) Desc.bDeviceProtocol) + "\n"
                + "bMaxPacketSize0    :   " + Desc.bMaxPacketSize0 + "\n"
                + "bNumConfigurations :   " + Desc.bNumConfigurations + "\n"
                + "bReserved          :   " + Desc.bReserved;
    }

    /**
     * This dispatches on bDescriptorType, and each cast relies on the object having been built by
     * the matching case of the parse switch.
     */
    private String dumpDescriptor(USB_COMMON_DESCRIPTOR Desc) {
        int DescLength = Desc.bLength;

        // A zero bLength yields a message instead of a field dump.
        if (DescLength == 0) {
            return "Device returned a Zero packet (length=0) to the request.";
        }

        switch (Desc.bDescriptorType) {
            case 1:
                return dumpDeviceDescriptor((USB_DEVICE_DESCRIPTOR) Desc);

            case 2:
                return dumpConfigurationDescriptor((USB_CONFIGURATION_DESCRIPTOR) Desc);

            case 3:
                return dumpStringDescriptor((USB_STRING_DESCRIPTOR) Desc);

            case 4:
                return dumpInterfaceDescriptor((USB_INTERFACE_DESCRIPTOR) Desc);

            case 33:
                return dumpHIDDescriptor((USB_HID_DESCRIPTOR) Desc);

            case 5:
                return dumpEndpointDescriptor((USB_ENDPOINT_DESCRIPTOR) Desc);

            case 6:
                return dumpDeviceQualifierDescriptor((USB_DEVICE_QUALIFIER_DESCRIPTOR) Desc);

            case 7:
                // other speed configuration descriptor
                return dumpConfigurationDescriptor((USB_CONFIGURATION_DESCRIPTOR) Desc);

            default:
                return "Unknown Descriptor:\n" + "Descriptor length:   " + DescLength + "\n" + "Descriptor Type:   0x" + String.format("%02x", (byte) Desc.bDescriptorType);
        }
    }

    /**
     * Write the bytes of the buffer into the pipe used for writing and send
     * them to the device
     *
     * @param BufDesc contains the bytes to write
     * @param intNumberOfBytesToTransfer
     * @return the status code of the write operation, 0 on success
     */
    protected synchronized int writeSync(USBIO_DATA_BUFFER BufDesc, int intNumberOfBytesToTransfer) {

        //Set number of bytes to transfer
        BufDesc.setNumberOfBytesToTransfer(intNumberOfBytesToTransfer);
        //Transfer them to the device from the USB buffer
        int intStatus = m_UsbIoPipe_Writing.writeSync(BufDesc, m_intTimeout);

        // Both failure branches log and reset the pipe, and the status of the reset itself is not
        // checked. Success is logged as well.
        if (intStatus == USBIO_ERR_TIMEOUT) {
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "{0}, Writing Pipe", UsbIo.errorText(intStatus));
            m_UsbIoPipe_Writing.resetPipe();
        } else if (intStatus != 0) {
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "{0}, Writing Pipe", UsbIo.errorText(intStatus));
            m_UsbIoPipe_Writing.resetPipe();
        } else {
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "{0}, Writing Pipe", UsbIo.errorText(intStatus));
        }
        return intStatus;
    }

    /**
     * Read bytes from the pipe used for reading and log the first of them
     *
     * @param usbiobufReadingBuffer
     * @return intStatus the status code of the read operation, 0 on success
     */
    private int read(UsbIoBuf usbiobufReadingBuffer) {
        //Read into the buffer
        int intStatus = m_UsbIoPipe_Reading.read(usbiobufReadingBuffer);

        if (intStatus == USBIO_ERR_TIMEOUT) {
            Logger.getLogger(USBComm.class.getName()).info(UsbIo.errorText(intStatus));
            m_UsbIoPipe_Reading.resetPipe();
        } else if (intStatus != 0) {
            Logger.getLogger(USBComm.class.getName()).info(UsbIo.errorText(intStatus));
            m_UsbIoPipe_Reading.resetPipe();
        } else {
            int intBytesTransferred = usbiobufReadingBuffer.BytesTransferred;
            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "bytes transfered (Reading) = {0}", intBytesTransferred);
            //log the first five bytes of the buffer
            if (intBytesTransferred != 0) {
                byte[] data = new byte[5];
                data[0] = usbiobufReadingBuffer.BufferMem[0];
                data[1] = usbiobufReadingBuffer.BufferMem[1];
                data[2] = usbiobufReadingBuffer.BufferMem[2];
                data[3] = usbiobufReadingBuffer.BufferMem[3];
                data[4] = usbiobufReadingBuffer.BufferMem[4];
                Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "{0}\n{1}\n{2}\n{3}\n{4}", new Object[]{data[0], data[1], data[2], data[3], data[4]});
            }

        }
        return intStatus;
    }

    /**
     * Read bytes from the pipe used for reading into the given buffer
     *
     * @param BufDesc_Reading
     * @param intNumberOfBytesToTransfer
     * @return the status code of the read operation, 0 on success
     */
    protected synchronized int readSync(USBIO_DATA_BUFFER BufDesc_Reading, int intNumberOfBytesToTransfer) {
        //Set number of bytes to transfer
        BufDesc_Reading.setNumberOfBytesToTransfer(intNumberOfBytesToTransfer);
        //Wait for bytes sent by the device until the timeout elapses
        int intStatus = m_UsbIoPipe_Reading.readSync(BufDesc_Reading, m_intTimeout);
        Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "{0}, Reading Pipe", UsbIo.errorText(intStatus));
        // A failed read resets both pipes, so the next write and read start from a reset state.
        if (intStatus == USBIO_ERR_TIMEOUT) {
            
            m_UsbIoPipe_Reading.resetPipe();
            m_UsbIoPipe_Writing.resetPipe();

        } else if (intStatus != 0) {

            m_UsbIoPipe_Reading.resetPipe();
            m_UsbIoPipe_Writing.resetPipe();

        } else {

            int intBytesTransferred = BufDesc_Reading.getBytesTransferred();

            Logger.getLogger(USBComm.class.getName()).log(Level.INFO, "bytes transfered (Reading) = {0}", intBytesTransferred);

        }

        return intStatus;
    }

}
