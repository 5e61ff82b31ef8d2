/*
 * Confirmation ADU built from bytes read off the USB line; all its behaviour comes from
 * ModbusUsbADU.
 */
package modbus.usb.client;

import modbus.usb.ModbusUsbADU;

public class ModbusUsbConfirmationADU extends ModbusUsbADU
{
	
	/**
	 * Constructs a ModbusUsbConfirmationADU from a byte array.
	 * @param confirmationADU ADU is confirmation.
	 */
	public ModbusUsbConfirmationADU(byte[] confirmationADU)
	{
		super(confirmationADU);
	}
	
}
