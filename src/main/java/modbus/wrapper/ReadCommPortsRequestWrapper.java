/*
 * Builds a read comm ports request whose only data byte is the given request type.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

public class ReadCommPortsRequestWrapper
    extends ModbusPDU
{

    
    public ReadCommPortsRequestWrapper(byte requestType)
    {
        super(Modbus.READ_COMM_PORTS_FUNCTION_CODE,  new byte[]{requestType});
    }// ReadCommPortsRequestWrapper constructor
    

} // ReadCommPortsRequestWrapper class
