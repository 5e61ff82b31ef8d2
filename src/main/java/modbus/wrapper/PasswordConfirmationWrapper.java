/*
 * Parses a password confirmation: byte 1 is a byte count, and the bytes after it are read in pairs
 * as Register values. checkReadReturnPassword instead compares the whole PDU against two fixed
 * six-byte replies.
 */
package modbus.wrapper;

import modbus.ModbusPDU;
import modbus.Register;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * a password confirmation PDU.
 */
public final class PasswordConfirmationWrapper
	extends ModbusPDU
{
	private final int BYTE_COUNT_INDEX = 1;
	private final int BYTE_COUNT_LENGTH = 1;
	
	/**
	 * Register data starts at index 2, right after the one-byte count.
	 */
	private final int REGISTER_VALUE_INDEX = BYTE_COUNT_INDEX + BYTE_COUNT_LENGTH;

	
	/**
	 * Constructs a PasswordConfirmationWrapper out of a ModbusPDU.
	 * @param pdu The PDU to gather in order to form this wrapper.
	 */
	public PasswordConfirmationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	} // PasswordConfirmationWrapper constructor
	
	
	
	/**
	 * Returns the byte count.
	 * @return The byte count.
	 */
	public int getByteCount()
	{
		return m_pdu[BYTE_COUNT_INDEX];
	} // getByteCount method
	
	
	/**
	 * Returns a holding register values array.
	 * @return A holding register values array.
	 */
	public Register[] getRegistersValues()
	{
		// Integer division: a count of 4 gives two registers, from bytes 2-3 and 4-5, and an odd
		// count drops the last byte.
		int numberOfRegisters = getByteCount() / 2;
		Register[] registers = new Register[numberOfRegisters];
		int registerIndex = REGISTER_VALUE_INDEX;
		for (int i = 0; i < numberOfRegisters; i++)
		{
			registers[i] = new Register(
                                                m_pdu[registerIndex],
                                                m_pdu[registerIndex + 1]
			); // Register constructor
			// Increment by 2 bytes to get the next register
			registerIndex += 2;
		} // for loop
		return registers;
	} // getRegistersValues method
	
	/**
	 * Returns true if the device answered the password command with the
	 * expected reply for level 3 or level 2.
	 * 
	 * @return True if the password is ok
	 * 
	 */
	public boolean checkReadReturnPassword()
	{
		boolean readReturn = false;
		// Length must be exactly 6, so a reply with extra bytes never matches. The (byte) casts in
		// the second test are needed because m_pdu values are signed, so a comparison with the int
		// 0xfe would never be true.
		if(
		
		 (m_pdu.length == 6 && m_pdu[1] == 0x03 &&
		 
		  m_pdu[2] == 0x10 &&
		  m_pdu[3] == 0x10 &&
		  m_pdu[4] == 0x10 &&
		  m_pdu[5] == 0x10 )
		  
		  )
		
		 readReturn = true; 
		else if(m_pdu.length == 6 && m_pdu[1] == 0x02 &&
		 
				  m_pdu[2] == (byte)0xfe &&
				  m_pdu[3] == (byte)0xfe &&
				  m_pdu[4] == (byte)0xfe &&
				  m_pdu[5] == (byte)0xfe )
				  
				
			readReturn = true;
		return readReturn;
	}
	
} // PasswordConfirmationWrapper class
