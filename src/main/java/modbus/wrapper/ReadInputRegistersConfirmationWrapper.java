/*
 * Decodes an input-registers response, where byte 1 is the byte count and the two-byte register
 * values follow from byte 2.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;
import modbus.Register;

import util.UnsignedByte;

public class ReadInputRegistersConfirmationWrapper extends ModbusPDU {
    public ReadInputRegistersConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte getByteCount() {
        return m_pdu[1];
    }

    public int getRegisterCount() {
        return UnsignedByte.toIntValue(getByteCount()) / 2;
    }

    public Register[] getRegistersValue() {
        // The register count is the smaller of byte count / 2 and the pairs actually present, and
        // is never negative; e.g. byte count 8 in a 6-byte PDU gives min(4, 2) = 2 registers.
        Register[] registers = new Register[Math.max(0, Math.min(getRegisterCount(), (m_pdu.length - 2) / 2))];

        for (int intRegisterIndex=0, intPduByteIndex=2;intRegisterIndex<registers.length;) {
            Register registerValue = new Register(Arrays.copyOfRange(m_pdu, intPduByteIndex, intPduByteIndex + 2));

            registers[intRegisterIndex] = registerValue;

            ++intRegisterIndex;
            intPduByteIndex += 2;
        }

        return registers;
    }
}
