/*
 * Tracks one request/response exchange: the received indication, its connection, whether a slot
 * was available and whether the request was accepted, plus the built reply. The caller sets the
 * connection and indication, then calls parseIndicationPDU to decide acceptance. Finally it builds
 * either a normal or an exception response, both addressed with the indication's header. The
 * setters refuse to fill an unavailable transaction.
 */
package modbus.tcp.server;

import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;

import util.UnsignedByte;

public class ModbusTCPTransaction
{
	private ModbusTCPIndicationADU m_indication;
	private ModbusTCPResponseADU m_response;
	private boolean m_blnAvailable = true;
	/**
	 * Stays false until setAccepted(true), so an unchecked transaction reads as rejected.
	 */
	private boolean m_blnAccepted = false;
	private TCPClientConnection m_connectionIdentifier;

	/**
	 * Creates a new transaction. The instantiator takes care if the
	 * transaction is or not available
	 * 
	 * @param isAvailable
	 *            if the transaction is available
	 */
	protected ModbusTCPTransaction(boolean isAvailable)
	{
		m_blnAvailable = isAvailable;
	}

	public boolean isAvailable()
	{
		return m_blnAvailable;
	}

	public boolean isAccepted()
	{
		return m_blnAccepted;
	}

	public void setAccepted(boolean accepted) throws IllegalStateException
	{
		// On an unavailable transaction, false is quietly ignored and true throws, so acceptance
		// can only be granted while available.
		if (m_blnAvailable)
			m_blnAccepted = accepted;
		else if (accepted)
			throw new IllegalStateException("Transaction unavailable!");
	}

	/**
	 * Sets the connection over the ModbusADU was received. Not available
	 * returns exception
	 * 
	 * @param connectionIdentifier
	 * @throws IllegalStateException
	 *             if the transaction is not available
	 */
	public void setTCPConnectionIdentifier(
			TCPClientConnection connectionIdentifier)
	{
		if (m_blnAvailable)
			m_connectionIdentifier = connectionIdentifier;
		else
			throw new IllegalStateException("Transaction unavailable!");
	}

	/**
	 * Sets the indication ModbusADU received for the transaction. Not available
	 * returns exception
	 * 
	 * @param indication
	 *            The indication received
	 * @throws IllegalStateException
	 *             if the transaction is not available
	 */
	public void setIndication(ModbusTCPIndicationADU indication)
	{
		if (m_blnAvailable)
			m_indication = indication;
		else
			throw new IllegalStateException("Transaction unavailable!");
	}

	/**
	 * Checks the function code of the indication: an undefined or exception
	 * range function code is not accepted
	 * 
	 * @return true if the function code is acceptable
	 */
	public boolean parseIndicationPDU()
	{
		if (!m_blnAvailable)
			throw new IllegalStateException("Transaction unavailable!");
		// Requires setIndication first; with no indication set this dereferences null.
		byte functionCode = m_indication.getPDU().getFunctionCode();
		if (functionCode == 0)
		{
			// Undefined function code
			return false;
		}
		
		// Compared as an unsigned value so that a byte with the high bit set, e.g. 0x83, which is
		// negative as a Java byte, is caught as exception range.
		if (UnsignedByte.toIntValue(functionCode) >= 0x80)
		{
			// Exception range function code
			return false;
		}
		return true;
	}

	/**
	 * The exception reply reuses the request's function code and the request's header; it needs
	 * setIndication to have been called.
	 */
	public void buildExceptionResponse(byte exceptionCode)
	{
		m_response =new ModbusTCPResponseADU(m_indication.getHeader(), new ModbusExceptionResponsePDU(m_indication.getPDU().getFunctionCode(), exceptionCode));
	}
	
	public void buildResponse(ModbusPDU responsePDU)
	{
		m_response =new ModbusTCPResponseADU(m_indication.getHeader(), responsePDU);
	}

	public ModbusTCPResponseADU getResponse()
	{
		return m_response;
	}
}
