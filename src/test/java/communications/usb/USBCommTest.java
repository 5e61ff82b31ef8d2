/*
 * Tests USBComm and the Modbus USB client against a ModbusDeviceStandIn reached over a loopback
 * socket. Each test gets a fresh device, whose port is published in the UsbIo device property.
 * Each test then scans, fires add and remove events or makes data calls. Afterwards the device is
 * closed and the property is cleared.
 */
package communications.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.thesycon.usbio.UsbIo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modbus.NegativeConfirmationException;
import modbus.usb.client.ModbusUsbHelper;
import modbus.usb.client.ModbusUsbRTUMaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ModbusDeviceStandIn;
import testsupport.ExceptionCode;

/**
 * The USB link over the USBIO stand-in, its device socket served by the device stand-in.
 */
public class USBCommTest
{
    private ModbusDeviceStandIn device;

    @Before
    public void attachDevice() throws Exception
    {
        device = new ModbusDeviceStandIn(1, null);
        // Port 0 lets serveUsb choose a free port, and the port it returns completes the loopback
        // address stored under the UsbIo property.
        System.setProperty(UsbIo.DEVICE_PROPERTY, "127.0.0.1:" + device.serveUsb(0));
    }

    @After
    public void detachDevice()
    {
        device.close();
        System.clearProperty(UsbIo.DEVICE_PROPERTY);
    }

    @Test
    public void scanFindsTheDeviceAndTellsListeners()
    {
        USBComm usb = new USBComm(500);
        assertEquals(0x1234, usb.getVendorId(0));
        assertEquals(0x5678, usb.getProductId(0));
        // Index 1 holds no device, so the vendor id comes back as -1.
        assertEquals(-1, usb.getVendorId(1));
        assertEquals("USBIO Driver Version 1.00 Build 1 (release), API Version 1.00", usb.getUSBDriverVersionInfo());

        List<Boolean> events = new ArrayList<>();
        // Each event records isUsbAdded at the moment it fires, so the list shows the order of the
        // remove and add callbacks.
        usb.addChangeListener(event -> events.add(((USBComm) event.getSource()).isUsbAdded()));
        usb.onRemove();
        usb.onAdd();
        assertEquals(Arrays.asList(false, true), events);
        usb.closeUSBComm();
    }

    @Test
    public void dataCallsOverTheBulkPipes() throws Exception
    {
        // The RTU master talks to the device instance at index 0 that USBComm1 built with a
        // timeout of 500.
        ModbusUsbHelper helper = new ModbusUsbHelper(new ModbusUsbRTUMaster(new USBComm1(500).getDeviceInstance(0)));
        helper.writeMultipleCoils((short) 10, new boolean[] {true, true, false, true});
        helper.writeSingleRegister((short) 9, (short) 9999);
        assertEquals("[true, true, false, true]", Arrays.toString(helper.readDiscreteInputs((short) 10, (short) 4)));
        assertEquals("[9999]", Arrays.toString(helper.readInputRegisters((short) 9, (short) 1)));
        // Coils from 99 lie outside the device's range, so it answers with exception 2, illegal
        // data address.
        assertEquals(2, ExceptionCode.of(() -> helper.readCoils((short) 99, (short) 5)));

        // Once the device is closed, no reply comes back over the bulk pipe, and the master gives
        // up with a Timeout.
        device.close();
        try
        {
            helper.readCoils((short) 0, (short) 1);
            fail("answered without a device");
        }
        catch (NegativeConfirmationException ex)
        {
            assertEquals("Timeout", ex.getMessage());
        }
    }
}
