/*
 * Base for a framed Modbus message: it holds the PDU, and each subclass decides the wire bytes.
 */
package modbus;

public abstract class ModbusADU 
{
    protected ModbusPDU m_pdu;
    
    public ModbusPDU getPDU() { return m_pdu; }
    
    public abstract byte[] getBytes();
}
