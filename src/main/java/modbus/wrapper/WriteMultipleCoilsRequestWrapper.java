/*
 * Builds a write-multiple-coils request PDU. The convenience constructors turn shorts into
 * two-byte arrays and pass them to the byte-array constructor. That constructor writes the
 * function code, address, quantity and rounded-up byte count, then packs the boolean values into
 * bits.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;
import modbus.Register;

import util.Util;

public class WriteMultipleCoilsRequestWrapper extends ModbusPDU {

    /**
     * @param startingAddress, starting address is based on a zero origin
     * @param outputsValue
     */
    public WriteMultipleCoilsRequestWrapper(short startingAddress, boolean[] outputsValue) {
        // The quantity is taken from the array length, so every value passed in is sent.
        this(startingAddress, (short) outputsValue.length, outputsValue);
    }

    /**
     * @param startingAddress, starting address is based on a zero origin
     * @param quantityOfOutputs
     * @param outputsValue
     */
    public WriteMultipleCoilsRequestWrapper(short startingAddress, short quantityOfOutputs, boolean[] outputsValue) {
        this(Util.splitWord(startingAddress), Util.splitWord(quantityOfOutputs), outputsValue);
    }

    /**
     * @param byteStartingAddress, starting address is based on a zero origin
     * @param byteQuantityOfOutputs
     * @param blnOutputsValue
     */
    public WriteMultipleCoilsRequestWrapper(byte[] byteStartingAddress, byte[] byteQuantityOfOutputs, boolean[] blnOutputsValue) {
        super(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE);

        int intQuantityOfCoils = (new Register(byteQuantityOfOutputs)).intValue();
        // The byte count is rounded up to whole bytes, so 9 coils need 2 bytes.
        int intByteCount = (intQuantityOfCoils / 8) + (intQuantityOfCoils % 8 != 0 ? 1 : 0);

        m_pdu = new byte[6 + intByteCount];

        m_pdu[0] = Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE;
        m_pdu[1] = byteStartingAddress[0];
        m_pdu[2] = byteStartingAddress[1];
        m_pdu[3] = byteQuantityOfOutputs[0];
        m_pdu[4] = byteQuantityOfOutputs[1];
        m_pdu[5] = (byte) intByteCount;

        // pack one coil per bit, lowest coil in the least significant bit
        byte[] coilStatusBytes = new byte[intByteCount];
        // The loop runs over the stated quantity, so blnOutputsValue must hold at least that many
        // entries. Any extra entries are ignored.
        for (int i = 0; i < intQuantityOfCoils; i++) {
            byte coilStatus = (byte) (blnOutputsValue[i] ? 1 : 0);

            int intByteCoilIndex = i % 8;
            int intByteIndex = i / 8;

            byte byteStatus = coilStatusBytes[intByteIndex];
            // The shift happens before the mask, and |= narrows back to byte, so bit 7 sets 0x80.
            // For example, true, false, true packs into 0x05.
            byteStatus |= (0xFF & coilStatus << intByteCoilIndex);
            coilStatusBytes[intByteIndex] = byteStatus;
        }

        System.arraycopy(coilStatusBytes, 0, m_pdu, 6, coilStatusBytes.length);
    }

}
