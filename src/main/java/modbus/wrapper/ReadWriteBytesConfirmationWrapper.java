/*
 * Wraps a received read/write-bytes confirmation PDU and decodes its fields according to the mode
 * byte at index 1. getNumBytes finds the payload length, and getReadBytes uses that length to cut
 * the returned data out of the PDU. The byte offsets for each mode match the request layouts built
 * by ReadWriteBytesRequestWrapper.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

public class ReadWriteBytesConfirmationWrapper extends ModbusPDU {

    public ReadWriteBytesConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte getMode() {
        return m_pdu[1];
    }

    public int getNumBytes() {
        byte mode = getMode();

        // The mode constants are small ints, so they fit as case labels when switching on a byte.
        switch (mode) {
            case ReadWriteBytesRequestWrapper.READ_MODE:
                // Masking with 0xFF reads the count as unsigned, so a stored 0x90 gives 144, not
                // -112.
                return m_pdu[8] & 0xFF;
            case ReadWriteBytesRequestWrapper.WRITE_MODE:
                return m_pdu[8] & 0xFF;
            case ReadWriteBytesRequestWrapper.WRITE_BYTE_MASK_MODE:
                return 2;
            case ReadWriteBytesRequestWrapper.STORE_DATA_MODE:
                // The count is a big-endian 16-bit value at indices 8 and 9; for example 0x01 and
                // 0x02 give 258.
                return m_pdu[8] << 8 & 0xFF00
                        | m_pdu[9] & 0xFF;
            case ReadWriteBytesRequestWrapper.READ_SLICE_MODE:
                return m_pdu[4] << 8 & 0xFF00
                        | m_pdu[5] & 0xFF;
            default:
                return 0;
        }
    }

    public byte[] getReadBytes() {
        byte mode = getMode();
        int numBytes = getNumBytes();

        switch (mode) {
            case ReadWriteBytesRequestWrapper.READ_MODE:
                // If the PDU is shorter than 9 + numBytes, Arrays.copyOfRange pads the result with
                // zero bytes.
                return Arrays.copyOfRange(m_pdu, 9, 9 + numBytes);
            case ReadWriteBytesRequestWrapper.WRITE_MODE:
                return null;
            case ReadWriteBytesRequestWrapper.WRITE_BYTE_MASK_MODE:
                return Arrays.copyOfRange(m_pdu, 8, 8 + numBytes);
            case ReadWriteBytesRequestWrapper.STORE_DATA_MODE:
                return null;
            case ReadWriteBytesRequestWrapper.READ_SLICE_MODE:
                return Arrays.copyOfRange(m_pdu, 6, 6 + numBytes);
        }

        return null;
    }
}
