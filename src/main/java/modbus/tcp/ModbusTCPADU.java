/*
 * Joins a seven-byte MBAP header and a PDU into one TCP frame, either by splitting received bytes
 * at the header length or by taking ready-made parts. It can also check a received header: the
 * protocol identifier must match the Modbus one, and the length field must equal one plus the PDU
 * size. Subclasses mark the request or confirmation direction.
 */
package modbus.tcp;

import java.util.Arrays;
import java.util.logging.Logger;

import modbus.ModbusADU;
import modbus.ModbusPDU;

import util.Util;

public abstract class ModbusTCPADU extends ModbusADU
{
    protected MBAPHeader m_header;
    
    public static final int MAX_ADU_SIZE = 260;

    public ModbusTCPADU(byte[] adu)
    {
        // Bytes 0-6 become the header and the rest the PDU; an array shorter than seven bytes
        // makes the second copy throw.
        this(Arrays.copyOfRange(adu, 0, MBAPHeader.HEADER_LENGTH), Arrays.copyOfRange(adu, MBAPHeader.HEADER_LENGTH, adu.length));
    }    
    
    public ModbusTCPADU(byte[] header, byte[] pdu)
    {
        this(new MBAPHeader(header), new ModbusPDU(pdu));
    }
    
    public ModbusTCPADU(MBAPHeader header, ModbusPDU pdu)
    {
        m_header = header;
        m_pdu = pdu;
    }
    
    public MBAPHeader getHeader()
    {
        return m_header;
    }
    
    @Override
    public byte[] getBytes()
    {
        byte[] header = m_header.getBytes();
        byte[] pdu = m_pdu.getBytes();
        
        byte[] adu = new byte[header.length + pdu.length];
        System.arraycopy(header, 0, adu, 0, header.length);
        System.arraycopy(pdu, 0, adu, MBAPHeader.HEADER_LENGTH, pdu.length);
        return adu;
    }

    public boolean parseMBAPHeader()
    {
        // Check Protocol Identifier

        byte[] protocolIdentifier = m_header.getProtocolIdentifier();		
        
        if ((protocolIdentifier[0] == MBAPHeader.MODBUS_PROTOCOL_IDENTIFIER[0]) &&
            (protocolIdentifier[1] == MBAPHeader.MODBUS_PROTOCOL_IDENTIFIER[1])
           )
        {

            // Check the length

            int intExpectedLength = Util.toWord(m_header.getLength());

            // Example: a five-byte PDU gives 6, so the header must announce 0x0006; a wrong
            // protocol identifier returns false without any log entry.
            int intLength = Util.toWord(MBAPHeader.calcLength(m_pdu.getBytes()));

            if (intLength!= intExpectedLength)
            {
                Logger.getLogger(getClass().getName()).severe("MBAP header length incorrect!");
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }
    
}
