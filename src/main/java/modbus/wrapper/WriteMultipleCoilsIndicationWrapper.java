/*
 * Decodes a write-multiple-coils indication into its address, quantity and byte-count fields and
 * the coil values. getOutputsValue unpacks one coil per bit, with the lowest coil in each byte's
 * least significant bit.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.Util;

public class WriteMultipleCoilsIndicationWrapper extends ModbusPDU {

    public WriteMultipleCoilsIndicationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte[] getStartingAddress() {
        // The starting address and quantity are returned as raw two-byte slices at indices 1 to 2
        // and 3 to 4.
        return Arrays.copyOfRange(m_pdu, 1, 3);
    }

    public byte[] getQuantityOfOutputs() {
        return Arrays.copyOfRange(m_pdu, 3, 5);
    }

    public byte getByteCount() {
        return m_pdu[5];
    }

    public boolean[] getOutputsValue() {
        int intQuantityOfOutputs = Util.toWord(getQuantityOfOutputs());
        // The byte count is the quantity divided by 8, rounded up, so 10 coils span 2 bytes.
        int intOutputsByteCount = (intQuantityOfOutputs / 8) + (intQuantityOfOutputs % 8 != 0 ? 1 : 0);
        // The data length comes from the quantity, not from the byte-count field at index 5.
        byte[] outputsValueBytes = Arrays.copyOfRange(m_pdu, 6, 6 + intOutputsByteCount);
        boolean[] outputsValue = new boolean[intQuantityOfOutputs];

        for (int i = 0; i < outputsValue.length; i++) {
            int intByteCoilIndex = i % 8;
            int intByteIndex = i / 8;

            byte byteStatus = outputsValueBytes[intByteIndex];
            // Coil i is bit i % 8 of byte i / 8, so coil 9 is bit 1 of the second byte. The mask
            // is at most 0x80, so the result is never negative even when byteStatus is.
            boolean outputValue = (0xFF & (1 << intByteCoilIndex) & byteStatus) > 0;
            outputsValue[i] = outputValue;
        }

        return outputsValue;
    }

}
