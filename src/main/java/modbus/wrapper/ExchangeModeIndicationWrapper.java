/*
 * Reads the fields of an exchange mode indication by fixed position: two option bytes at 1-2,
 * section at 3, four address bytes at 4-7 and four size bytes at 8-11, matching the layout
 * ExchangeModeRequestWrapper writes.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * an exchange mode indication.
 */
public class ExchangeModeIndicationWrapper
	extends ModbusPDU
{
	
	/**
	 * Constructs an ExchangeModeIndicationWrapper out of a ModbusPDU.
	 * @param pdu The PDU to gather in order to form this wrapper.
	 */
	public ExchangeModeIndicationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	} // ExchangeModeIndicationWrapper constructor
	
	
	/**
	 * Returns the options.
	 * @return The options.
	 */
	public byte[] getOpts()
	{
		return Arrays.copyOfRange(m_pdu, 1, 3);
	} // getOpts method
	
	
	/**
	 * Returns the section.
	 * @return The section.
	 */
	public byte getSect()
	{
		return m_pdu[3];
	} // getSect method
	
	
	/**
	 * Returns the address for the data block.
	 * @return The address for the data block.
	 */
	public byte[] getAddr()
	{
		return Arrays.copyOfRange(m_pdu, 4, 8);
	} // getAddr method
	
	
	/**
	 * Returns the size of the data block.
	 * @return The size of the data block.
	 */
	public byte[] getSize()
	{
		// copyOfRange zero-pads a PDU shorter than 12 bytes, but throws if the PDU ends before
		// index 8.
		return Arrays.copyOfRange(m_pdu, 8, 12);
	} // getSize method
	
	
} // ExchangeModeIndicationWrapper class
