/*
 * Builds a write-single-register request from an address and a value; the short overloads wrap the
 * value in a Register and split the address high byte first, and each of them ends in the
 * byte-array constructor.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;
import modbus.Register;

import util.Util;

public class WriteSingleRegisterRequestWrapper extends ModbusPDU {

	public WriteSingleRegisterRequestWrapper(short registerAddress, short registerValue) {
		this(registerAddress, new Register(registerValue));		
	}
        
	public WriteSingleRegisterRequestWrapper(short registerAddress, Register registerValue) {
		this(Util.splitWord(registerAddress), registerValue);
	}
	
	public WriteSingleRegisterRequestWrapper(byte[] registerAddress, Register registerValue) {
		super(Modbus.WRITE_SINGLE_REGISTER_FUNCTION_CODE,
				new byte[] {
						registerAddress[0],
						registerAddress[1],
						registerValue.toByteArray()[0],
						registerValue.toByteArray()[1]	}); 
	}
	
}
