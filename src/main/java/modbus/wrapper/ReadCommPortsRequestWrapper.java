package modbus.wrapper;

import modbus.ModbusPDU;

public class ReadCommPortsRequestWrapper
    extends ModbusPDU
{

    
    public ReadCommPortsRequestWrapper(byte requestType)
    {
        super((byte) 0x66,  new byte[]{requestType});
    }// ReadCommPortsRequestWrapper constructor
    

} // ReadCommPortsRequestWrapper class
