/*
 * Wraps an SD card access confirmation and decodes it according to the command byte at index 1.
 * Each getter checks the command and either reads its field at a fixed index or returns a
 * sentinel: -1 for numbers and null for data. getReadBytes uses getNumBytes for the commands whose
 * payload length is given by a count.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.SDCardFunction;

public class SDCardAccessConfirmationWrapper extends ModbusPDU {

    public SDCardAccessConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte getCommand() {
        return m_pdu[1];
    }

    public byte getFileAttrib() {
        byte command = getCommand();
        // Only READ_DIR responses carry the file attribute, at index 2; every other command gives
        // -1.
        if (command == SDCardFunction.READ_DIR) {
            return m_pdu[2];
        }else if (command == SDCardFunction.OPEN_DIR) {
            return -1;
        }else if (command == SDCardFunction.MK_DIR) {
            return -1;
        }else if (command == SDCardFunction.CH_DIR) {
            return -1;
        }else if (command == SDCardFunction.OPEN_FILE) {
            return -1;
        }else if (command == SDCardFunction.CREATE_FILE) {
            return -1;
        }else if (command == SDCardFunction.DELETE) {
            return -1;
        }else if (command == SDCardFunction.RENAME) {
            return -1;
        }else if (command == SDCardFunction.WRITE_FILE) {
            return -1;
        }else if (command == SDCardFunction.READ_FILE) {
            return -1;
        }else if (command == SDCardFunction.CLOSE_FILE) {
            return -1;
        }else if (command == SDCardFunction.STATUS) {
            return -1;
        }
        return -1;
    }

    public byte getIncompleteName() {
        byte command = getCommand();
        // For READ_DIR, the incomplete-name byte sits at index 3, just after the attribute; all
        // other commands give -1.
        if (command == SDCardFunction.READ_DIR) {
            return m_pdu[3];
        }else if (command == SDCardFunction.OPEN_DIR) {
            return -1;
        }else if (command == SDCardFunction.MK_DIR) {
            return -1;
        }else if (command == SDCardFunction.CH_DIR) {
            return -1;
        }else if (command == SDCardFunction.OPEN_FILE) {
            return -1;
        }else if (command == SDCardFunction.CREATE_FILE) {
            return -1;
        }else if (command == SDCardFunction.DELETE) {
            return -1;
        }else if (command == SDCardFunction.RENAME) {
            return -1;
        }else if (command == SDCardFunction.WRITE_FILE) {
            return -1;
        }else if (command == SDCardFunction.READ_FILE) {
            return -1;
        }else if (command == SDCardFunction.CLOSE_FILE) {
            return -1;
        }else if (command == SDCardFunction.STATUS) {
            return -1;
        }
        return -1;
    }

    public int getNumBytes() {
        byte command = getCommand();
        if (command == SDCardFunction.READ_FILE) {
            // READ_FILE stores its data length as one unsigned byte at index 2, so 0xC8 means 200
            // bytes.
            return m_pdu[2] & 0xFF;
        }else if (command == SDCardFunction.STATUS) {
            // STATUS has no length field; its payload is always taken as 9 bytes.
            return (byte) 9;
        }else if (command == SDCardFunction.OPEN_DIR) {
            return -1;
        }else if (command == SDCardFunction.READ_DIR) {
            return -1;
        }else if (command == SDCardFunction.MK_DIR) {
            return -1;
        }else if (command == SDCardFunction.CH_DIR) {
            return -1;
        }else if (command == SDCardFunction.OPEN_FILE) {
            return -1;
        }else if (command == SDCardFunction.CREATE_FILE) {
            return -1;
        }else if (command == SDCardFunction.DELETE) {
            return -1;
        }else if (command == SDCardFunction.RENAME) {
            return -1;
        }else if (command == SDCardFunction.WRITE_FILE) {
            return -1;
        }else if (command == SDCardFunction.CLOSE_FILE) {
            return -1;
        }
        return -1;
    }

    public byte[] getReadBytes() {
        byte command = getCommand();
        if (command == SDCardFunction.READ_DIR) {
            // The check only makes sure at least one byte follows the two header fields at indices
            // 2 and 3.
            if (m_pdu.length > 4) {
               // The end index is length - 1, so the last PDU byte is left out; a 10-byte PDU
               // gives indices 4 to 8, which is 5 bytes.
               return Arrays.copyOfRange(m_pdu, 4,m_pdu.length-1);
            } else {
                return null;
            }
        }else if (command == SDCardFunction.READ_FILE) {
            if (m_pdu.length > 3) {
                int numBytes = getNumBytes();
               // Data starts just after the length byte; if the PDU is shorter than 3 + numBytes,
               // copyOfRange pads with zeros.
               return Arrays.copyOfRange(m_pdu, 3,3+numBytes);
            } else {
                return null;
            }
        }else if (command == SDCardFunction.STATUS) {
            if (m_pdu.length > 2) {
                int numBytes = getNumBytes();
               // STATUS data starts right after the command byte, so it covers indices 2 to 10.
               return Arrays.copyOfRange(m_pdu, 2,2+numBytes);
            } else {
                return null;
            }
        }else if (command == SDCardFunction.OPEN_DIR) {
            // The remaining commands carry no data in their confirmation, so every such branch
            // returns null, the same as an unknown command.
            return null;
        }else if (command == SDCardFunction.MK_DIR) {
            return null;
        }else if (command == SDCardFunction.CH_DIR) {
            return null;
        }else if (command == SDCardFunction.OPEN_FILE) {
            return null;
        }else if (command == SDCardFunction.CREATE_FILE) {
            return null;
        }else if (command == SDCardFunction.DELETE) {
            return null;
        }else if (command == SDCardFunction.RENAME) {
            return null;
        }else if (command == SDCardFunction.WRITE_FILE) {
            return null;
        }else if (command == SDCardFunction.CLOSE_FILE) {
            return null;
        }
        return null;
    }
}
