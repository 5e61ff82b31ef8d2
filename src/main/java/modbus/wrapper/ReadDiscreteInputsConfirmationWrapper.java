/*
 * Decodes a discrete-inputs response, where byte 1 is the byte count and the packed status bytes
 * follow from byte 2.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.UnsignedByte;

public class ReadDiscreteInputsConfirmationWrapper extends ModbusPDU {
    public ReadDiscreteInputsConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte getByteCount() {
        return m_pdu[1];
    }

    public byte[] getInputStatus() {
        return Arrays.copyOfRange(m_pdu,2,m_pdu.length);
    }

    public int getInputCount() {
        return UnsignedByte.toIntValue(getByteCount()) * 8;
    }

    /**
     * Input i comes from status byte i / 8 at bit i % 8, least significant bit first. The count is
     * capped by the bytes actually present, so e.g. byte count 2 with only one status byte yields
     * 8 values. getInputCount is a multiple of 8, so padding bits are returned as inputs too.
     */
    public boolean[] getInputsValue() {
        byte[] outputsValueBytes = getInputStatus();
        int intQuantityOfCoils = Math.min(getInputCount(), outputsValueBytes.length * 8);

        boolean[] outputsValue = new boolean[intQuantityOfCoils];
        for (int i = 0; i < outputsValue.length; i++) {
            int intByteCoilIndex = i % 8;
            int intByteIndex = i / 8;

            byte byteStatus = outputsValueBytes[intByteIndex];
            boolean outputValue = ((0xFF & (1 << intByteCoilIndex) & byteStatus) > 0);
            outputsValue[i] = outputValue;
        }

        return outputsValue;
    }
}
