/*
 * Exposes the two-byte starting address at indexes 1-2 and the two-byte coil quantity at 3-4 of a
 * read coils indication, each as a new array in received order.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * a read coils indication PDU.
 */
public class ReadCoilsIndicationWrapper
	extends ModbusPDU
{
	
	
	/**
	 * Constructs a ReadCoilsIndicationWrapper out of a ModbusPDU.
	 * @param pdu The PDU to gather in order to form this wrapper.
	 */
	public ReadCoilsIndicationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	} // ReadCoilsIndicationWrapper constructor
	
	
	/**
	 * Returns the starting address.
	 * @return The starting address.
	 */
	public byte[] getStartingAddress()
	{
		return Arrays.copyOfRange(m_pdu, 1, 3);
	} // getStartingAddress method
	
	
	/**
	 * Returns the quantity of coils value.
	 * @return The quantity of coils value.
	 */
	public byte[] getQuantityOfCoils()
	{
		// A PDU of at least 3 but fewer than 5 bytes is zero-padded by copyOfRange.
		return Arrays.copyOfRange(m_pdu, 3, 5);
	} // getQuantityOfCoils method
	
	
} // ReadCoilsIndicationWrapper class
