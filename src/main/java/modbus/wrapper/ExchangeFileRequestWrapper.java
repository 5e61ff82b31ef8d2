/*
 * Builds an exchange file request: function code, mode and byte count, followed in write mode by
 * the payload from index 3.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * an exchange file request.
 */
public class ExchangeFileRequestWrapper
	extends ModbusPDU
{
	
	public static final int WRITE_MODE = 0x00;
	public static final int READ_MODE = 0x01;
	
	
	/**
	 * Constructs an ExchangeFileRequestWrapper out of the mode, the number 
	 * of bytes and a byte array.
	 * @param mode The mode.
	 * @param numBytes The number of bytes.
	 * @param bytes The byte array.
	 */
	public ExchangeFileRequestWrapper(byte mode, 
                                          byte numBytes, 
                                          byte[] bytes)
	{
		// The array set up by this call is replaced below by one sized for the chosen mode.
		super(Modbus.EXCHANGE_FILE_FUNCTION_CODE);
		if (mode == WRITE_MODE)
		{
			// numBytes is stored as given and not taken from bytes.length, so callers must keep
			// them in step. In read mode bytes is never read and may be null.
			m_pdu = new byte[3+bytes.length];
			System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
		} 
		else
		if (mode == READ_MODE)
		{
			m_pdu = new byte[3];
		}  
		else
		{
			throw new IllegalArgumentException(
				"Illegal mode selected!"
			); // IllegalArgumentException block
		} // if/else block
		m_pdu[0] = Modbus.EXCHANGE_FILE_FUNCTION_CODE;
		m_pdu[1] = mode;
		m_pdu[2] = numBytes;
	} // ExchangeFileRequestWrapper constructor
	
	
} // ExchangeFileRequestWrapper class
