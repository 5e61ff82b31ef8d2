/*
 * Computes the Modbus RTU frame check over a slice of a byte array, shifting bit by bit instead of
 * using a lookup table.
 */
package modbus.serial;

/**
 * CRC-16 of the Modbus RTU frames (polynomial 0xA001, initial value 0xFFFF).
 */
public abstract class CRC
{
    /**
     * Returns the two CRC bytes in the order they go on the wire: low byte first.
     * For 01 03 00 00 00 0A it gives C5 CD.
     */
    public static byte[] calculateCRC(byte[] buf, int off, int len)
    {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++)
        {
            crc ^= buf[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                crc = ((crc & 0x0001) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // Each step shifts right, so crc never grows past 16 bits, and the two casts yield the low
        // byte and then the high byte.
        return new byte[] { (byte) (crc & 0xFF), (byte) (crc >>> 8) };
    }
}
