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

        switch (mode) {
            case 1: // READ
                return m_pdu[8] & 0xFF;
            case 2: // WRITE
                return m_pdu[8] & 0xFF;
            case 3: // WRITE_BYTE_MASK
                return 2;
            case 4: // STORE_DATA
                return m_pdu[8] << 8 & 0xFF00
                        | m_pdu[9] & 0xFF;
            case 5: // READ_SLICE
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
            case 1: // READ
                return Arrays.copyOfRange(m_pdu, 9, 9 + numBytes);
            case 2: // WRITE
                return null;
            case 3: // WRITE_BYTE_MASK
                return Arrays.copyOfRange(m_pdu, 8, 8 + numBytes);
            case 4: // STORE_DATA
                return null;
            case 5: // READ_SLICE
                return Arrays.copyOfRange(m_pdu, 6, 6 + numBytes);
        }

        return null;
    }
}
