/*
 * Holds a PDU as one byte array, with the function code at index 0 and the data after it, and
 * builds it from a raw array or from a code plus data.
 */
package modbus;

import java.util.Arrays;

public class ModbusPDU 
{
    protected byte [] m_pdu;
    
    public static final int MAX_PDU_SIZE = 253;
    
    public ModbusPDU(byte[] pdu) 
    { 
        // The array is kept without copying, so getBytes hands back this same array and later
        // changes by either side are shared.
        m_pdu = pdu; 
    }
    
    public ModbusPDU(byte functionCode, byte[] data)
    {
        m_pdu = new byte[1 + data.length];
        m_pdu[0] = functionCode;
        System.arraycopy(data, 0, m_pdu, 1, data.length);
    }
    
    protected ModbusPDU(byte functionCode)
    {
        this(functionCode, new byte[0]);
    }
    
    public byte getFunctionCode() { return m_pdu[0]; }
    
    /**
     * This returns a fresh copy without the function code, which is empty for a code-only PDU.
     */
    public byte[] getData() { return Arrays.copyOfRange(m_pdu, 1, m_pdu.length); }
    
    public byte[] getBytes() { return m_pdu; }
}
