/*
 * Builds a write-single-coil request whose data is the address, high byte first, then 0xFF for
 * true or 0x00 for false, then a zero byte; the short constructor splits the address through
 * Util.splitWord.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

import util.Util;

public class WriteSingleCoilRequestWrapper extends ModbusPDU {
	public WriteSingleCoilRequestWrapper(short outputAddress, boolean blnOutputValue) {
		this(Util.splitWord(outputAddress), blnOutputValue);
	}
	
	public WriteSingleCoilRequestWrapper(byte[] outputAddress, boolean blnOutputValue) {
		super(Modbus.WRITE_SINGLE_COIL_FUNCTION_CODE,
				new byte[] {
						outputAddress[0],
						outputAddress[1],
						(byte)(blnOutputValue ? 0xFF : 0x00),
						(byte)0	});
	}
	
}
