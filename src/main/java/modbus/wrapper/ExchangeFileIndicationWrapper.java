/*
 * Parses an exchange file indication laid out as mode at index 1, byte count at index 2 and data
 * from index 3, the layout ExchangeFileRequestWrapper writes.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.UnsignedByte;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and
 * pre-parse an exchange file indication.
 */
public class ExchangeFileIndicationWrapper
	extends ModbusPDU
{
	
	/**
	 * Constructs an ExchangeFileIndicationWrapper out of a ModbusPDU.
	 * @param pdu The PDU to gather in order to form this wrapper.
	 */
	public ExchangeFileIndicationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	} // ExchangeFileIndicationWrapper constructor
	
	
	/**
	 * Returns the mode.
	 * @return The mode (WRITE_MODE or READ_MODE).
	 */
	public byte getMode()
	{
		return m_pdu[1];
	} // getMode method
	
	
	/**
	 * Returns the number of bytes.
	 * @return The number of bytes.
	 */
	public byte getNumBytes()
	{
		return m_pdu[2];
	} // getNumBytes method
        
        
        public byte[] getWriteBytes()
        {
            // Example: a count byte of 3 yields bytes 3, 4 and 5; if the PDU holds fewer,
            // copyOfRange fills the rest with zeros.
            int intNumBytes = UnsignedByte.toIntValue(getNumBytes());
            return Arrays.copyOfRange(m_pdu, 3, 3+intNumBytes);
        } // getWriteBytes method
	
	
} // ExchangeFileIndicationWrapper class
