/*
 * Checks the CRC against a known frame. It also checks that ModbusSerialADU.crc, given the address
 * apart from the PDU, yields the same two bytes.
 */
package modbus.serial;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CRCTest
{
    @Test
    public void crcOfAKnownFrameGoesLowByteFirst()
    {
        byte[] frame = {0x01, 0x03, 0x00, 0x00, 0x00, 0x0A};
        assertArrayEquals(new byte[] {(byte) 0xC5, (byte) 0xCD}, CRC.calculateCRC(frame, 0, frame.length));
        // ModbusSerialADU.crc covers the address and the PDU only
        assertArrayEquals(new byte[] {(byte) 0xC5, (byte) 0xCD},
                ModbusSerialADU.crc((byte) 0x01, new byte[] {0x03, 0x00, 0x00, 0x00, 0x0A}));
    }
}
