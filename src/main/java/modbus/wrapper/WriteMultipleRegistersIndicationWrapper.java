/*
 * Decodes a write-multiple-registers indication into its raw address and quantity fields, its byte
 * count and its register values. The values are read two bytes at a time from index 6.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;
import modbus.Register;

import util.UnsignedByte;

public class WriteMultipleRegistersIndicationWrapper extends ModbusPDU {

    public WriteMultipleRegistersIndicationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte[] getStartingAddress() {
        return Arrays.copyOfRange(m_pdu, 1, 3);
    }

    public byte[] getQuantityOfRegisters() {
        // The quantity is returned raw and is not used to decode the register values.
        return Arrays.copyOfRange(m_pdu, 3, 5);
    }

    public byte getByteCount() {
        return m_pdu[5];
    }

    public Register[] getRegistersValue() {
        // The number of registers comes from the byte count, read as unsigned and halved, so 0x08
        // gives 4 registers, and an odd count drops its last byte.
        Register[] registers = new Register[(UnsignedByte.toIntValue(getByteCount()) / 2)];

        int intRegisterIndex = 0;
        int intPduByteIndex = 6;

        while (intRegisterIndex < registers.length) {
            // Register k is taken from indices 6 + 2k and 7 + 2k.
            Register registerValue = new Register(Arrays.copyOfRange(m_pdu, intPduByteIndex, intPduByteIndex + 2));
            registers[intRegisterIndex] = registerValue;

            intRegisterIndex++;
            intPduByteIndex += 2;
        }

        return registers;
    }

}
