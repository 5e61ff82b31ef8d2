/*
 * Request ADU whose bytes are those of the given PDU; ModbusUsbRTUMaster builds it before sending.
 */
package modbus.usb.client;

import modbus.ModbusPDU;
import modbus.usb.ModbusUsbADU;

public class ModbusUsbRequestADU
	extends ModbusUsbADU
{
    
	/**
	 * Constructs a ModbusUsbRequestADU out of a ModbusPDU.
	 * @param pdu The PDU to encapsulate in the request.
	 */
	public ModbusUsbRequestADU(ModbusPDU pdu)
	{
		super(pdu);
	}
	
	
}
