/*
 * Reads the fields of a write-single-register PDU by position: bytes 1–2 are the register address
 * and bytes 3–4 the value, returned as copies so callers cannot alter the PDU.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

public class WriteSingleRegisterIndicationWrapper extends ModbusPDU {

	public WriteSingleRegisterIndicationWrapper(ModbusPDU pdu) {
		super(pdu.getBytes());
	}
	
	public byte[] getRegisterAddress() {
		return Arrays.copyOfRange(m_pdu, 1, 3);		
	}
	
	public byte[] getRegisterValue() {
		return Arrays.copyOfRange(m_pdu, 3, 5);		
	}
}
