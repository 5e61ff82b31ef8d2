/*
 * Builds a read/write-bytes request PDU whose length and byte layout depend on the chosen mode.
 * Every layout starts with the function code and the mode byte, which are written after the
 * branches. Each branch then fills its own fields in big-endian order, and an unknown mode throws
 * before any header is written.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

public class ReadWriteBytesRequestWrapper extends ModbusPDU {

    public static final int READ_MODE = 1;
    public static final int WRITE_MODE = 2;
    public static final int WRITE_BYTE_MASK_MODE = 3;
    public static final int STORE_DATA_MODE = 4;
    public static final int READ_SLICE_MODE = 5;

    public ReadWriteBytesRequestWrapper(byte mode, short poucallindex, int offset, int bytecount, byte[] bytes) {
        // The array from the super constructor is replaced by whichever branch matches below.
        super(Modbus.READWRITEBYTES_FUNCTION_CODE);

        if (mode == READ_MODE) {
            // poucallindex: poucallindex
            // offset: offset
            // bytecount: numBytes

            m_pdu = new byte[9];

            m_pdu[2] = (byte) (poucallindex >> 8 & 0xFF);
            m_pdu[3] = (byte) (poucallindex >> 0 & 0xFF);
            // The offset is split big-endian over indices 4 to 7, so 0x00012345 becomes 00 01 23
            // 45.
            m_pdu[4] = (byte) (offset >> 24 & 0xFF);
            m_pdu[5] = (byte) (offset >> 16 & 0xFF);
            m_pdu[6] = (byte) (offset >> 8 & 0xFF);
            m_pdu[7] = (byte) (offset >> 0 & 0xFF);
            // Only the low 8 bits of bytecount are kept, so 300 is stored as 44.
            m_pdu[8] = (byte) bytecount;
        } else if (mode == WRITE_MODE) {
            // poucallindex: poucallindex
            // offset: offset
            // bytecount: numBytes
            // bytes: data

            m_pdu = new byte[9 + bytecount];

            m_pdu[2] = (byte) (poucallindex >> 8 & 0xFF);
            m_pdu[3] = (byte) (poucallindex >> 0 & 0xFF);
            m_pdu[4] = (byte) (offset >> 24 & 0xFF);
            m_pdu[5] = (byte) (offset >> 16 & 0xFF);
            m_pdu[6] = (byte) (offset >> 8 & 0xFF);
            m_pdu[7] = (byte) (offset >> 0 & 0xFF);
            m_pdu[8] = (byte) bytecount;
            // bytes must hold at least bytecount entries, otherwise System.arraycopy throws.
            System.arraycopy(bytes, 0, m_pdu, 9, bytecount);

        } else if (mode == WRITE_BYTE_MASK_MODE) {
            // poucallindex: poucallindex
            // offset: offset
            // bytes: data[2]

            m_pdu = new byte[10];

            m_pdu[2] = (byte) (poucallindex >> 8 & 0xFF);
            m_pdu[3] = (byte) (poucallindex >> 0 & 0xFF);
            m_pdu[4] = (byte) (offset >> 24 & 0xFF);
            m_pdu[5] = (byte) (offset >> 16 & 0xFF);
            m_pdu[6] = (byte) (offset >> 8 & 0xFF);
            m_pdu[7] = (byte) (offset >> 0 & 0xFF);
            // Exactly two bytes are always copied here, and bytecount is ignored in this mode.
            System.arraycopy(bytes, 0, m_pdu, 8, 2);
        } else if (mode == STORE_DATA_MODE) {
            // poucallindex: poucallindex
            // offset: offset
            // bytecount: onsentdata

            m_pdu = new byte[10];

            m_pdu[2] = (byte) (poucallindex >> 8 & 0xFF);
            m_pdu[3] = (byte) (poucallindex >> 0 & 0xFF);
            m_pdu[4] = (byte) (offset >> 24 & 0xFF);
            m_pdu[5] = (byte) (offset >> 16 & 0xFF);
            m_pdu[6] = (byte) (offset >> 8 & 0xFF);
            m_pdu[7] = (byte) (offset >> 0 & 0xFF);
            // This mode stores bytecount as 16 bits at indices 8 and 9 and never reads bytes.
            m_pdu[8] = (byte) (bytecount >> 8 & 0xFF);
            m_pdu[9] = (byte) (bytecount >> 0 & 0xFF);
        } else if (mode == READ_SLICE_MODE) {
            // offset: offset
            // bytecount: numBytes

            m_pdu = new byte[6];

            // This mode has no poucallindex, and only the low 16 bits of the offset are kept, so
            // 0x12345 is sent as 23 45.
            m_pdu[2] = (byte) (offset >> 8 & 0xFF);
            m_pdu[3] = (byte) (offset >> 0 & 0xFF);
            m_pdu[4] = (byte) (bytecount >> 8 & 0xFF);
            m_pdu[5] = (byte) (bytecount >> 0 & 0xFF);
        } else {
            throw new IllegalArgumentException("Illegal mode selected!");
        }

        // function code and mode header
        m_pdu[0] = Modbus.READWRITEBYTES_FUNCTION_CODE;
        // The header goes in last because each branch allocates a new m_pdu, which would overwrite
        // anything written earlier.
        m_pdu[1] = mode;
    }
}
