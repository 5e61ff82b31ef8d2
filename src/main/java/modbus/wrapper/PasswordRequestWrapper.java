/*
 * Builds a password request: the chosen mode sets byte 1 and two fixed bytes at 18 and 19, and the
 * password bytes are copied in from index 2.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * a password request PDU.
 */
public final class PasswordRequestWrapper
	extends ModbusPDU
{


	/**
	 * Constructs a PasswordRequestWrapper out of the mode and the password value.
	 * @param mode Wanted mode (level 3 or level 2)
	 * @param passwordValue Value for the command
	 */
	public PasswordRequestWrapper(byte mode, byte[] passwordValue)
	{
		super(Modbus.PASSWORD_FUNCTION_CODE, new byte[19]); // ModbusPDU constructor
                
                // Only modes 3 and 2 are handled; any other mode leaves bytes 1, 18 and 19 at zero
                // and still copies the password.
                switch(mode)
                {
                    case 3:
                    {
                        m_pdu[1] = 0x03;
                        m_pdu[18] = (byte)0x5e;
                        m_pdu[19] = 0x10;
                        break;
                    }
                    
                    case 2:
                    {
                        m_pdu[1] = 0x02;
                        m_pdu[18] = (byte)0xb0;
                        m_pdu[19] = (byte)0x0b;
                        break;
                    }
                }
		// Runs after the switch, so a password longer than 16 bytes reaches index 18 and
		// overwrites the mode bytes.
		System.arraycopy(passwordValue, 0, m_pdu, 2, passwordValue.length);
	} // PasswordRequestWrapper constructor

	
} // PasswordRequestWrapper class
