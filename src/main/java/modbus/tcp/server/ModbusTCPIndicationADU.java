/*
 * Holds the raw bytes of one request exactly as read from a client socket, as a Modbus TCP ADU.
 */
package modbus.tcp.server;

import modbus.tcp.ModbusTCPADU;

public class ModbusTCPIndicationADU extends ModbusTCPADU
{
	public ModbusTCPIndicationADU(byte[] adu)
	{
		super(adu);
	}
}
