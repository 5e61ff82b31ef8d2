package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

public class SDCardAccessConfirmationWrapper extends ModbusPDU {

    public SDCardAccessConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte getCommand() {
        return m_pdu[1];
    }

    public byte getFile_Attrib() {
        byte command = getCommand();
        if (command == 2) {
            return m_pdu[2];
        }else if (command == 1) {
            return -1;
        }else if (command == 3) {
            return -1;
        }else if (command == 4) {
            return -1;
        }else if (command == 5) {
            return -1;
        }else if (command == 12) {
            return -1;
        }else if (command == 9) {
            return -1;
        }else if (command == 10) {
            return -1;
        }else if (command == 7) {
            return -1;
        }else if (command == 6) {
            return -1;
        }else if (command == 8) {
            return -1;
        }else if (command == 11) {
            return -1;
        }
        return -1;
    }

    public byte getIncomplete_Name() {
        byte command = getCommand();
        if (command == 2) {
            return m_pdu[3];
        }else if (command == 1) {
            return -1;
        }else if (command == 3) {
            return -1;
        }else if (command == 4) {
            return -1;
        }else if (command == 5) {
            return -1;
        }else if (command == 12) {
            return -1;
        }else if (command == 9) {
            return -1;
        }else if (command == 10) {
            return -1;
        }else if (command == 7) {
            return -1;
        }else if (command == 6) {
            return -1;
        }else if (command == 8) {
            return -1;
        }else if (command == 11) {
            return -1;
        }
        return -1;
    }

    public int getNumBytes() {
        byte command = getCommand();
        if (command == 6) {
            return m_pdu[2] & 0xFF;
        }else if (command == 11) {
            return (byte) 9;
        }else if (command == 1) {
            return -1;
        }else if (command == 2) {
            return -1;
        }else if (command == 3) {
            return -1;
        }else if (command == 4) {
            return -1;
        }else if (command == 5) {
            return -1;
        }else if (command == 12) {
            return -1;
        }else if (command == 9) {
            return -1;
        }else if (command == 10) {
            return -1;
        }else if (command == 7) {
            return -1;
        }else if (command == 8) {
            return -1;
        }
        return -1;
    }

    public byte[] getReadBytes() {
        byte command = getCommand();
        if (command == 2) {
            if (m_pdu.length > 4) {
               return Arrays.copyOfRange(m_pdu, 4,m_pdu.length-1);
            } else {
                return null;
            }
        }else if (command == 6) {
            if (m_pdu.length > 3) {
                int numBytes = getNumBytes();
               return Arrays.copyOfRange(m_pdu, 3,3+numBytes);
            } else {
                return null;
            }
        }else if (command == 11) {
            if (m_pdu.length > 2) {
                int numBytes = getNumBytes();
               return Arrays.copyOfRange(m_pdu, 2,2+numBytes);
            } else {
                return null;
            }
        }else if (command == 1) {
            return null;
        }else if (command == 3) {
            return null;
        }else if (command == 4) {
            return null;
        }else if (command == 5) {
            return null;
        }else if (command == 12) {
            return null;
        }else if (command == 9) {
            return null;
        }else if (command == 10) {
            return null;
        }else if (command == 7) {
            return null;
        }else if (command == 8) {
            return null;
        }
        return null;
    }
}
