/*
 * Builds a read coils request whose data is the two-byte starting address followed by the two-byte
 * coil quantity. The short constructor splits each value with Util.splitWord and defers to the
 * array constructor.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

import util.Util;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * a read coils request PDU.
 */
public class ReadCoilsRequestWrapper
	extends ModbusPDU
{

	
	/**
	 * Constructs a ReadCoilsRequestWrapper out of a the startingAddress and 
	 * the quantity of coils.
	 * @param startingAddress Address of the first adressable element.
	 * @param quantityOfCoils Number of coils (e.g.: relays).
	 */
	public ReadCoilsRequestWrapper(short startingAddress, 
                                       short quantityOfCoils)
	{
		this(Util.splitWord(startingAddress), 
                     Util.splitWord(quantityOfCoils));
	} // ReadCoilsRequestWrapper constructor
	
	
	/**
	 * Constructs a ReadCoilsRequestWrapper out of a the startingAddress and 
	 * the quantity of coils.
	 * @param startingAddress The byte array representation of the starting 
         * address.
	 * @param quantityOfCoils The byte array representation of the quantity 
         * of coils.
	 */
	public ReadCoilsRequestWrapper(byte[] startingAddress, 
                                       byte[] quantityOfCoils)
	{
		// Only the first two bytes of each array are taken. The four data bytes follow the order
		// ReadCoilsIndicationWrapper reads them in, and an array shorter than two elements throws
		// ArrayIndexOutOfBoundsException.
		super(Modbus.READ_COILS_FUNCTION_CODE, 
			new byte[] {
				startingAddress[0],
				startingAddress[1],
				quantityOfCoils[0], 
				quantityOfCoils[1],
			}); // ModbusPDU constructor
	} // ReadCoilsRequestWrapper constructor

	
} // ReadCoilsRequestWrapper class
