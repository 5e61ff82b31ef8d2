/*
 * Reads the single request-type byte at index 1 of a read comm ports indication.
 */
package modbus.wrapper;

import modbus.ModbusPDU;

public class ReadCommPortsIndicationWrapper
    extends ModbusPDU
{
    
    
    public ReadCommPortsIndicationWrapper(ModbusPDU pdu)
    {
        super(pdu.getBytes());
    } // ReadCommPortsIndicationWrapper constructor
    
    
    public byte getRequestType()
    {
        return m_pdu[1];
    } // getRequestType method
    
    
} // ReadCommPortsIndicationWrapper class
