/*
 * Builds the fixed 12-byte exchange mode request: function code, two option bytes, one section
 * byte, four address bytes and four size bytes. The numeric constructor converts its values with
 * Util.splitWord and Util.toByteArray and hands the arrays to the byte-array constructor, so byte
 * order is whatever those helpers produce. The constants supply values for the opts and sect
 * arguments.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

import util.Util;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * an exchange mode request.
 */
public class ExchangeModeRequestWrapper
	extends ModbusPDU
{
	
	
	// Regarding the opts argument:
	public static final short NORMAL_MODE = 0x0000;
	/**
	 * Option values end up in bytes 1 and 2. NORMAL_MODE and READ_MODE share the value 0x0000, so
	 * the two cannot be told apart in the request.
	 */
	public static final short PASSWORD_VERIFICATION_MODE = 0x0002;
	public static final short READ_MODE = 0x0000;
	public static final short WRITE_MODE = 0x0001;
	// Regarding the sect argument:
	public static final byte DRIVE_FLASH_SECTION = 0x01;
	/**
	 * Section values are written unchanged into byte 3.
	 */
	public static final byte SOFT_PLC_SECTION = 0x02;
	public static final byte TRACE_FUNCION_SECTION = 0x03;
	public static final byte DRIVE_EEPROM_SECTION = 0x04;
	public static final byte MEMORY_CARD_SECTION = 0x05;
	public static final byte PLC11_FIRMWARE_SECTION = 0x06;
	public static final byte PLC11_EXTERNAL_FLASH_SECTION = 0x07;
	public static final byte PLC11_EEPROM_SECTION = 0x08;
	public static final byte DRIVE_RAM_SECTION = 0x09;
	public static final byte DUAL_PORT_RAM_SECTION = 0x0A;	
	

	/**
	 * Constructor for the request.
	 * @param opts 0x0000: normal mode
	 *             0x0001: write mode
     *             0x0002: password verification mode
	 * @param sect 0x01: drive flash section
	 *             0x02: soft plc section
	 *             0x03: trace function section
	 *             0x04: drive eeprom section
	 *             0x05: memory card section
	 *             0x06: PLC11 firmware section
	 *             0x07: PLC11 external flash section
	 *             0x08: PLC11 eeprom section
	 *             0x09: drive ram section
	 *             0x0A: dual port ram section
	 * @param addr Sub-address. Try with value 0x00000000.
	 * @param size Size of the data block.
	 */
	public ExchangeModeRequestWrapper(short opts, 
                                          byte sect,
                                          int addr, 
                                          int size)
	{
		// Example: sect DRIVE_RAM_SECTION puts 0x09 in byte 3, while the opts word is split across
		// bytes 1 and 2.
		this(
			Util.splitWord(opts), 
			sect, 
			Util.toByteArray(addr), 
			Util.toByteArray(size)
		);
	} // ExchangeModeRequestWrapper constructor
	
	
	/**
	 * Constructs an ExchangeModeRequestWrapper out of the byte array
	 * representation of the options, the section number and the address and
         * the size of the data block.
	 * @param opts The byte array representation of the options.
	 * @param sect The section number.
	 * @param addr The address of the data block.
	 * @param size The size of the data block.
	 */
	public ExchangeModeRequestWrapper(byte[] opts, 
                                          byte sect, 
                                          byte[] addr, 
                                          byte[] size)
	{
		// The array set up by this call is replaced at once by the 12-byte layout below.
		super(Modbus.EXCHANGE_MODE_FUNCTION_CODE);
		m_pdu = new byte[12];
		m_pdu[0] = Modbus.EXCHANGE_MODE_FUNCTION_CODE;
		// Only the first two option bytes and the first four address and size bytes are read.
		// Extra elements are ignored, and shorter arrays throw ArrayIndexOutOfBoundsException.
		m_pdu[1] = opts[0];
		m_pdu[2] = opts[1];
		m_pdu[3] = sect;
		m_pdu[4] = addr[0];
		m_pdu[5] = addr[1];
		m_pdu[6] = addr[2];
		m_pdu[7] = addr[3];
		m_pdu[8] = size[0];
		m_pdu[9] = size[1];
		m_pdu[10] = size[2];
		m_pdu[11] = size[3];
	} // ExchangeModeRequestWrapper constructor
	
	
} // ExchangeModeRequestWrapper class
