/*
 * Builds the request bytes for writing a block of holding registers. Every constructor ends in the
 * byte-array one, which lays out the function code, two address bytes, two quantity bytes, a byte
 * count and then two bytes per register. The short overloads split values high byte first through
 * Util.splitWord, and the overloads without a quantity take it from the array length.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;
import modbus.Register;

import util.Util;

public class WriteMultipleRegistersRequestWrapper extends ModbusPDU {
	
	public WriteMultipleRegistersRequestWrapper(short startingAddress, Register[] registersValue) {
		this(startingAddress, (short)registersValue.length, registersValue);
	}
	
	public WriteMultipleRegistersRequestWrapper(short startingAddress, short[] registersValue) {
		this(startingAddress, (short)registersValue.length, Register.convertShortsToRegisters(registersValue));
	}
	
	public WriteMultipleRegistersRequestWrapper(short startingAddress, short quantityOfRegisters, short[] registersValue) {
		this(startingAddress, quantityOfRegisters, Register.convertShortsToRegisters(registersValue));
	}
	
	public WriteMultipleRegistersRequestWrapper(short startingAddress, short quantityOfRegisters, Register[] registersValue) {
		this(Util.splitWord(startingAddress), Util.splitWord(quantityOfRegisters), registersValue);
	}
	
	public WriteMultipleRegistersRequestWrapper(byte[] startingAddress, byte[] quantityOfRegisters, Register[] registersValue) {
		super(Modbus.WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE);
		// Two data bytes per register: a quantity of 3 gives a byte count of 6 and a 12-byte PDU.
		int intByteCount = new Register(quantityOfRegisters).intValue() * 2;
		m_pdu = new byte[6 + intByteCount];
		m_pdu[0] = Modbus.WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE;
		m_pdu[1] = startingAddress[0];
		m_pdu[2] = startingAddress[1];
		m_pdu[3] = quantityOfRegisters[0];
		m_pdu[4] = quantityOfRegisters[1];
		m_pdu[5] = (byte) intByteCount;
		
		int intRegisterIndex = 0;
		int intPduByteIndex = 6;
		// Registers are copied in order from offset 6; because m_pdu is sized from the quantity,
		// registersValue may not hold more entries than that, and fewer entries leave the last
		// bytes zero.
		for (; intRegisterIndex < registersValue.length; intRegisterIndex++, intPduByteIndex+=2) {
			byte[] registerValue = registersValue[intRegisterIndex].toByteArray();
			m_pdu[intPduByteIndex] = registerValue[0]; 
			m_pdu[intPduByteIndex + 1] = registerValue[1]; 
		}
	}
}
