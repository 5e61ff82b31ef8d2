/*
 * Decodes a read/write-multiple-registers confirmation into Register objects. The byte count at
 * index 1 sets how many registers there are, and each register is read as two bytes starting at
 * index 2.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;
import modbus.Register;

import util.UnsignedByte;

public class ReadWriteMultipleRegistersConfirmationWrapper extends ModbusPDU {

    public ReadWriteMultipleRegistersConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte getByteCount() {
        return m_pdu[1];
    }

    public int getRegisterCount() {
        // The byte count is read as unsigned and halved, so 0x0A gives 5 registers, and an odd
        // count drops its last byte.
        return (UnsignedByte.toIntValue(getByteCount()) / 2);
    }

    public Register[] getRegistersValue() {
        Register[] registers = new Register[getRegisterCount()];

        int intRegisterIndex = 0;
        int intPduByteIndex = 2;

        while (intRegisterIndex < registers.length) {
            // Each register takes the next two PDU bytes, so register k comes from indices 2 + 2k
            // and 3 + 2k.
            Register registerValue = new Register(Arrays.copyOfRange(m_pdu, intPduByteIndex, intPduByteIndex + 2));
            registers[intRegisterIndex] = registerValue;

            intRegisterIndex++;
            intPduByteIndex += 2;
        }
        return registers;
    }

}
