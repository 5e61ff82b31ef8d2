/*
 * Handles a write-multiple-coils request on the server side and produces either the normal echo
 * response or an exception PDU. The short-based constructor only builds the echo. The full
 * constructor first checks the quantity and byte count, then checks that the address range fits
 * the coils array. Only then does it write the values into the caller's coils array and echo the
 * address and quantity.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;
import modbus.Register;

import util.UnsignedByte;
import util.Util;

public class WriteMultipleCoilsResponseWrapper extends ModbusPDU {

    /**
     * @param startingAddress, starting address is based on a zero origin
     * @param quantityOfOutputs
     */
    public WriteMultipleCoilsResponseWrapper(short startingAddress, short quantityOfOutputs) {
        super(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE);

        createResponsePDU(Util.splitWord(startingAddress), Util.splitWord(quantityOfOutputs));
    }

    /**
     * @param startingAddress, starting address is based on a zero origin
     * @param quantityOfOutputs
     */
    public WriteMultipleCoilsResponseWrapper(byte[] startingAddress, byte[] quantityOfOutputs, byte byteCount, boolean[] outputsValue, boolean[] coils) {
        super(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE);

        int intStartingAddress = (new Register(startingAddress)).intValue();
        int intQuantityOfOutputs = (new Register(quantityOfOutputs)).intValue();
        int intByteCount = UnsignedByte.toIntValue(byteCount);

        // The quantity must be from 1 to 0x07B0 (1968), and the byte count must equal the quantity
        // divided by 8 rounded up; for example, 9 coils need 2. Otherwise the result is an
        // illegal-data-value exception.
        if (intQuantityOfOutputs < 0x0001 || intQuantityOfOutputs > 0x07B0
                || intByteCount != ((intQuantityOfOutputs / 8) + (intQuantityOfOutputs % 8 > 0 ? 1 : 0))) {
            m_pdu = new ModbusExceptionResponsePDU(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE, Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE).getBytes();
        } else if (intStartingAddress + intQuantityOfOutputs > coils.length) {
            m_pdu = new ModbusExceptionResponsePDU(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE, Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE).getBytes();
        } else {

            // The coils array is changed only on this path, and outputsValue must hold at least
            // the stated quantity.
            for (int i = 0; i < intQuantityOfOutputs; i++) {
                coils[intStartingAddress + i] = outputsValue[i];
            }

            createResponsePDU(startingAddress, quantityOfOutputs);

        }
    }

    /**
     * The response is 5 bytes that echo the request's address and quantity exactly as received.
     */
    private void createResponsePDU(byte[] startingAddress, byte[] quantityOfOutputs) {
        m_pdu = new byte[5];

        m_pdu[0] = Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE;
        m_pdu[1] = startingAddress[0];
        m_pdu[2] = startingAddress[1];
        m_pdu[3] = quantityOfOutputs[0];
        m_pdu[4] = quantityOfOutputs[1];
    }

}
