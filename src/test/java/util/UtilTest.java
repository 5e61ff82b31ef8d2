/*
 * Checks how Util parses and rebuilds connection keys for serial, Ethernet and USB links, along
 * with its bit, word and byte conversions and the Register, UnsignedByte and UnsignedShort
 * helpers. Each assertion pins one worked value, so a change in key format, default or byte order
 * shows up here.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import modbus.Register;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void connectionKeysReadBack()
    {
        // After @ come unit id 1 and, split at each #, 19200 baud, 7 data bits, 2 stop bits, EVEN,
        // 5, 30 and 800. The getters below map 5 to the transmission delay and 800 to the timeout.
        String strSerial = "Serial/ttyS90/Modbus-RTU/@1#19200#7#2#EVEN#5#30#800";
        Util.SerialMessage serial = (Util.SerialMessage) Util.createCommMessage(strSerial);
        assertEquals("ttyS90", serial.getSerialPort());
        assertEquals(1, serial.getUnitId());
        assertEquals(19200, serial.getBaudrate());
        assertEquals(7, serial.getDatabits());
        assertEquals(2, serial.getStopbits());
        // EVEN reads back as parity 2; the defaults case below gives 0.
        assertEquals(2, serial.getParity());
        assertEquals(5, serial.getTransmissionDelay());
        assertEquals(800, serial.getTimeout());
        assertEquals(strSerial, serial.getMessageKey());
        // Building the message from its parts yields the same key, so the key format round-trips
        // in both directions.
        assertEquals(strSerial, new Util.SerialMessage("Serial", 1, 5, 30, 800, "ttyS90", 19200, 7, 2, "EVEN").getMessageKey());

        // With only the unit id given, the message is flagged as default values: 9600 baud, parity
        // 0 and timeout 1000.
        Util.SerialMessage defaults = (Util.SerialMessage) Util.createCommMessage("Serial/ttyS90/Modbus-RTU/@3");
        assertTrue(defaults.isDefaultValue());
        assertEquals(9600, defaults.getBaudrate());
        assertEquals(0, defaults.getParity());
        assertEquals(1000, defaults.getTimeout());

        // Host and port share one segment, split at the colon. The fields after @ start with unit
        // id 4.
        String strEthernet = "Ethernet/Modbus-TCP/127.0.0.1:1502/@4#0#0#5000";
        Util.EthernetMessage ethernet = (Util.EthernetMessage) Util.createCommMessage(strEthernet);
        assertEquals("127.0.0.1", ethernet.getHost());
        assertEquals(1502, ethernet.getTcpPort());
        assertEquals(4, ethernet.getUnitId());
        assertEquals(strEthernet, ethernet.getMessageKey());
        // Without a port, the standard Modbus TCP port 502 is used.
        assertEquals(502, ((Util.EthernetMessage) Util.createCommMessage("Ethernet/Modbus-TCP/localhost/@1")).getTcpPort());

        // createCommMessage returns the common TimingMessage type. This USB key carries only the @
        // fields, and its last field, 1000, is read as the timeout.
        Util.TimingMessage usb = Util.createCommMessage("USB/@0#0#0#1000");
        assertTrue(usb instanceof Util.UsbMessage);
        assertEquals(1000, usb.getTimeout());
        assertEquals("USB/@0#0#0#1000", usb.getMessageKey());

        // This key is expected to give null rather than an exception.
        assertNull(Util.createCommMessage("VIRTUAL_DEVICE/VDW-00"));
    }

    @Test
    public void byteAndWordHelpers()
    {
        // Bits come most significant first, so 1,0,1 packs to binary 101, which is 0x05.
        assertArrayEquals(new byte[] {0x05}, Util.bitsToBytes(1, 0, 1));
        // the odd bits fill the first byte written from the right, whatever the count
        assertArrayEquals(new byte[] {0x01, 0x00, 0x01}, Util.bitsToBytes(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1));
        assertEquals(0x1234, Util.makeWord((byte) 0x12, (byte) 0x34));
        // splitWord is big-endian: 0xFF80 gives 0xFF, then 0x80.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x80}, Util.splitWord((short) 0xFF80));
        // toWord reads the pair as a signed short, so 0xFF80 is -128.
        assertEquals(-128, Util.toWord(new byte[] {(byte) 0xFF, (byte) 0x80}));
        // toHexString writes all four bytes of the int: 258 is 0x00000102.
        assertEquals("00 00 01 02", Util.toHexString(258));
        assertEquals(0x7F00FF01, Util.toInt(Util.toByteArray(0x7F00FF01)));
        assertEquals(-2L, Util.toLong(Util.toByteArray(-2L)));
        assertEquals(1.5f, Util.toFloat(Util.toByteArray(1.5f)), 0f);
        // 0x0A is binary 1010, so bit 3, counting from 0 at the lowest bit, is 1.
        assertEquals(1, Util.getBit(0x0A, 3));
        // Setting bit 15 of 0 gives 0x8000, which is negative as a short; that is why the expected
        // value is cast.
        assertEquals((short) 0x8000, Util.setBit((short) 0, 15, 1));

        // Only the low 16 bits of -1 are kept, read unsigned as 65535.
        assertEquals(65535, new Register(-1).intValue());
        // The two-byte constructor takes the high byte first.
        assertEquals(0x12FF, new Register((byte) 0x12, (byte) 0xFF).intValue());
        assertArrayEquals(new byte[] {0x12, (byte) 0xFF}, new Register(0x12FF).toByteArray());
        // The raw bits are read unsigned: 0xFF is 255 and (short) -1 is 65535.
        assertEquals(255, UnsignedByte.toIntValue((byte) 0xFF));
        assertEquals(65535, UnsignedShort.toIntValue((short) -1));
    }
}
