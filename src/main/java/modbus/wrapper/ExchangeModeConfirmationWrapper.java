/*
 * Parses an exchange mode confirmation by fixed position: options at 1-2, section at 3, address at
 * 4-7 and size at 8-11. Multi-byte fields come back as fresh copies, in the order they appear in
 * the PDU.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * an exchange mode confirmation. Note: there is no AvSize input in the sub-
 * response. Instead, we use the size input.
 * 
 */
public class ExchangeModeConfirmationWrapper
	extends ModbusPDU
{
	
	
	/**
	 * Constructs an ExchangeModeConfirmationWrapper out of a ModbusPDU.
	 * @param pdu The PDU to gather in order to form this wrapper.
	 */
	public ExchangeModeConfirmationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	} // ExchangeModeConfirmationWrapper constructor
	
	
	/**
	 * Returns the confirmed options.
	 * @return The confirmed options.
	 */
	public byte[] getOpts()
	{
		// The end index of copyOfRange is exclusive, so 1 to 3 yields two bytes.
		return Arrays.copyOfRange(m_pdu, 1, 3);
	} // getOpts method
	
	
	/**
	 * Returns the confirmed section.
	 * @return The confirmed section.
	 */
	public byte getSect()
	{
		return m_pdu[3];
	} // getSect method
	
	
	/**
	 * Returns the confirmed address for the data block.
	 * @return The confirmed address for the data block.
	 */
	public byte[] getAddr()
	{
		return Arrays.copyOfRange(m_pdu, 4, 8);
	} // getAddr method
	
	
	/**
	 * Returns the confirmed size of the data block.
	 * @return The confirmed size of the data block.
	 */
	public byte[] getSize()
	{
		// Needs at least 12 bytes for the full field. A shorter PDU is zero-padded, or throws if
		// it ends before index 8.
		return Arrays.copyOfRange(m_pdu, 8, 12);
	} // getSize method
	
	
	/**
	 * Returns, in reality, the confirmed size of the data block.
	 * @return The confirmed (available) size of the data block.
	 */
	public byte[] getAvSize()
	{
		// Returns the same bytes 8-11 as getSize, as a separate copy.
		return getSize();
	} // getAvSize method
	
	
} // ExchangeModeConfirmationWrapper class
