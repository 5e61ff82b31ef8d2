/*
 * Contract for the handler that turns a request PDU into a reply PDU; ModbusTCPSlave forwards
 * every non-subscribe request to one.
 */
package modbus.tcp.server;

import modbus.ModbusPDU;
import modbus.tcp.server.exception.ServerFailureException;

public interface UserApplicationInterface
{
	
	/**
	 * 
	 * @param indicationPDU
	 * @throws ServerFailureException
	 */
	
	public ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException;
}
