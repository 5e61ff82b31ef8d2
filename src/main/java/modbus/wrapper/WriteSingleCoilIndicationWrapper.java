/*
 * Reads the fields of a write-single-coil PDU by position: bytes 1–2 hold the output address and
 * bytes 3–4 the output value, each returned as a new copy.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

public class WriteSingleCoilIndicationWrapper extends ModbusPDU {
	public WriteSingleCoilIndicationWrapper(ModbusPDU pdu) {
		super(pdu.getBytes());
	}

	public byte[] getOutputAddress() {
		return Arrays.copyOfRange(m_pdu, 1, 3);		
	}
	
	public byte[] getOutputValue() {
		return Arrays.copyOfRange(m_pdu, 3, 5);		
	}
}
