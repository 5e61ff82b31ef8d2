/*
 * Parses an exchange file confirmation: byte 2 holds a count, and the bytes from index 3 onward
 * hold that many data bytes.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.UnsignedByte;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * an exchange file confirmation.
 */
public class ExchangeFileConfirmationWrapper
	extends ModbusPDU
{
    
	
	/**
	 * Constructs an ExchangeFileConfirmationWrapper out of a ModbusPDU.
	 * @param pdu The PDU to gather in order to form this wrapper.
	 */
	public ExchangeFileConfirmationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	} // ExchangeFileConfirmationWrapper constructor
	
	
	/**
	 * Returns the requested number of bytes.
	 * @return The requested number of bytes.
	 */
	public byte getAvBytes()
	{
		return m_pdu[2];
	} // getAvBytes method
        
        
        public byte[] getReadBytes()
        {
            // The count goes through UnsignedByte.toIntValue before use; a count of 4 copies bytes
            // 3 to 6. copyOfRange pads with zeros if the PDU is shorter than 3 plus the count.
            return Arrays.copyOfRange(m_pdu, 3, 3+UnsignedByte.toIntValue(getAvBytes()));
        } // getReadBytes method
	
	
} // ExchangeFileConfirmationWrapper class
