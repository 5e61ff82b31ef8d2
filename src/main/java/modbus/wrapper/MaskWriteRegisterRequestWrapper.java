/*
 * Builds a mask write register request whose data is six bytes: reference address, AND mask and OR
 * mask, two bytes each. The short constructor splits each value with Util.splitWord and passes the
 * pairs to the array constructor.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

import util.Util;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * a mask write register request.
 */
public class MaskWriteRegisterRequestWrapper
	extends ModbusPDU
{
	
	
	/**
	 * Constructs a MaskWriteRegisterRequestWrapper out of a 
	 * referenceAddress, an AND mask, an OR mask.
	 * @param referenceAddress The referenceAddress.
	 * @param andMask The AND mask.
	 * @param orMask The OR mask.
	 */
	public MaskWriteRegisterRequestWrapper(short referenceAddress,
                                               short andMask,
                                               short orMask)
	{
		this(
			Util.splitWord(referenceAddress),
			Util.splitWord(andMask),
			Util.splitWord(orMask)
		);
	} // MaskWriteRegisterRequestWrapper constructor
	
	
	/**
	 * Constructs a MaskWriteRegisterRequestWrapper out of a 
	 * referenceAddress, an AND mask, an OR mask.
	 * @param referenceAddress The referenceAddress.
	 * @param andMask The AND mask.
	 * @param orMask The OR mask.
	 */
	public MaskWriteRegisterRequestWrapper(byte[] referenceAddress,
                                               byte[] andMask,
                                               byte[] orMask)
	{
		// Only indexes 0 and 1 of each array are used. An array shorter than two elements throws
		// ArrayIndexOutOfBoundsException, and longer ones are cut.
		super(Modbus.MASK_WRITE_REGISTER_FUNCTION_CODE, new byte[] {
			referenceAddress[0],
			referenceAddress[1],
			andMask[0],
			andMask[1],
			orMask[0],
			orMask[1]
		}); // ModbusPDU constructor
	} // MaskWriteRegisterRequestWrapper constructor
	
	
}
