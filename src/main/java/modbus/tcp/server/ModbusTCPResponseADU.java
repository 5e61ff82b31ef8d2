/*
 * Builds a reply ADU whose MBAP header comes from the request's header combined with the response
 * PDU, so the reply echoes the request's framing.
 */
package modbus.tcp.server;

import modbus.ModbusPDU;
import modbus.tcp.MBAPHeader;
import modbus.tcp.ModbusTCPADU;

class ModbusTCPResponseADU extends ModbusTCPADU
{
	public ModbusTCPResponseADU(MBAPHeader indicationHeader, ModbusPDU responsePDU)
	{
		super(new MBAPHeader(indicationHeader, responsePDU), responsePDU);
	}
}
