/*
 * Serial Modbus frame: one address byte, the PDU, then the CRC bytes. The byte-array constructor
 * splits a received frame into those parts, and getBytes joins them again in the same order. The
 * static crc method computes the checksum for an address and PDU.
 */
package modbus.serial;

import java.util.Arrays;

import modbus.ModbusADU;
import modbus.ModbusPDU;

public abstract class ModbusSerialADU extends ModbusADU
{
    protected byte m_address;
    protected byte[] m_crc;
    
    public ModbusSerialADU(byte[] adu)
    {
        // For example, an 8-byte frame gives address [0], PDU [1..5] and CRC [6..7]. A frame
        // shorter than three bytes throws from indexing or copyOfRange.
        this(adu[0], Arrays.copyOfRange(adu, 1, adu.length - 2), Arrays.copyOfRange(adu, adu.length - 2, adu.length));
    }
    
    public ModbusSerialADU(byte address, byte[] pdu, byte[] crc)
    {
        this(address, new ModbusPDU(pdu), crc);
    }
    
    public ModbusSerialADU(byte address, ModbusPDU pdu, byte[] crc)
    {
        m_address = address;
        m_pdu = pdu;
        m_crc = crc;
    }
    
    public byte getAddress() { return m_address; }
    public byte[] getCRC() { return m_crc; }
    
    public byte[] getBytes()
    {
        byte[] pdu = m_pdu.getBytes();
        byte[] adu = new byte[1 + pdu.length + m_crc.length];
        adu[0] = m_address;
        System.arraycopy(pdu, 0, adu, 1, pdu.length);
        // The CRC is placed by its own length at the tail rather than at a fixed offset.
        System.arraycopy(m_crc, 0, adu, adu.length - m_crc.length, m_crc.length);
        return adu;
    }
    
    public static byte[] crc(byte address, byte[] pdu)
    {
        byte[] adu = new byte[1 + pdu.length + 2];
        adu[0] = address;
        System.arraycopy(pdu, 0, adu, 1, pdu.length);
        // The buffer has two spare trailing bytes, but only the first 1 + pdu.length bytes, the
        // address and PDU, are passed in for the checksum.
        return CRC.calculateCRC(adu, 0, 1 + pdu.length);
    }
}
