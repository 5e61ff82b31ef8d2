/*
 * Builds and recognises exception responses, which are a function code with bit 0x80 set followed
 * by one exception-code byte.
 */
package modbus;

public class ModbusExceptionResponsePDU extends ModbusPDU 
{
    public ModbusExceptionResponsePDU(byte functionCode, byte exceptionCode)
    { 
        // For example, 0x03 | 0x80 gives 0x83. OR-ing a code that already has the bit set leaves
        // it unchanged, which lets the byte-array constructor pass in an already-flagged code.
        super((byte) (functionCode | (byte) 0x80), new byte[] { exceptionCode });
    }   
    
    public ModbusExceptionResponsePDU(byte[] exceptionResponsePDU)
    {
        this(exceptionResponsePDU[0], exceptionResponsePDU[1]);
    }
    
    public byte getExceptionCode() { return m_pdu[1]; }
    
    public static boolean isModbusExceptionResponsePDU(ModbusPDU responsePDU)
    {
        return ((responsePDU.getFunctionCode() & 0x80) != 0);
    }
}
