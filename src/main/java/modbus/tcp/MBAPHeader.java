package modbus.tcp;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.Util;

/*
 * The MODBUS Application Protocol header (MBAP header) consists of four fields
 * 
 * 0				Length Bytes	Description
 * ----				------------	-----------
 * 0x0000 to 0xFFFF 		0 to 1		Modbus transaction identifier
 * 0x0000 (Modbus) 		2 to 3		== Protocol identifier
 * 0x0001 to 0xFFFF			4 to 5		Number of remaining bytes in this frame
 * 0x01 to 0xFF 		6			Unit identifier
 * 
 */

public class MBAPHeader
{
    private byte[] m_header;
    
    public static final byte[] MODBUS_PROTOCOL_IDENTIFIER = {0x00,0x00};
    public static final int HEADER_LENGTH = 7;
    
    /**
     * Keeps the given array itself, unchecked; the getters assume it holds at least HEADER_LENGTH
     * bytes in the layout above.
     */
    public MBAPHeader(byte[] header)
    {
        m_header = header;
    }
    
    /**
     * Echoes the transaction, protocol and unit identifiers of the request so the reply matches
     * it; only the length is recomputed, from the response PDU.
     */
    public MBAPHeader(MBAPHeader header, ModbusPDU responsePDU)
    {
        this(header.getTransactionIdentifier(), header.getProtocolIdentifier(), calcLength(responsePDU.getBytes()), header.getUnitIdentifier());
    }
    
    public MBAPHeader(byte[] transactionIdentifier, byte[] protocolIdentifier, byte[] length, byte unitIdentifier)
    {
        m_header = new byte[HEADER_LENGTH];
        m_header[0] = transactionIdentifier[0];
        m_header[1] = transactionIdentifier[1];
        m_header[2] = protocolIdentifier[0];
        m_header[3] = protocolIdentifier[1];
        m_header[4] = length[0];
        m_header[5] = length[1];
        m_header[6] = unitIdentifier;
    }

    public byte[] getTransactionIdentifier()
    {
        return Arrays.copyOfRange(m_header, 0, 2);
    }

    public byte[] getProtocolIdentifier()
    {
        return Arrays.copyOfRange(m_header, 2, 4);
    }

    public byte[] getLength()
    {
        return Arrays.copyOfRange(m_header, 4, 6);
    }

    public byte getUnitIdentifier()
    {
        return m_header[6];
    }

    public byte[] getBytes()
    {
        // Returns the backing array, unlike the copying getters above, so writes to it change this
        // header.
        return m_header;
    }
    
    /*
     * UINT16 in MBAP header
     */
    public static byte[] calcLength(byte[] pdu)
    {
        // Counts the unit identifier byte plus the PDU: a 5-byte PDU gives 6.
        short length = (short)(1+pdu.length);
        return Util.toByteArray(length);
    }
    
}
