/*
 * Abstract ADU whose byte form is exactly its PDU, with no address, header or checksum added
 * around it.
 */
package modbus.usb;

import modbus.ModbusADU;
import modbus.ModbusPDU;

public abstract class ModbusUsbADU 
    extends ModbusADU
{
    
    public ModbusUsbADU(byte[] adu)
    {
        // Raw bytes are wrapped in a ModbusPDU and passed to the PDU constructor.
        this(new ModbusPDU(adu));
    } // ModbusUsbADU constructor
    
    public ModbusUsbADU(ModbusPDU pdu) {
        m_pdu = pdu;
    }
    
    
    @Override
    public byte[] getBytes() {
        return m_pdu.getBytes();
    }
    
    
}
