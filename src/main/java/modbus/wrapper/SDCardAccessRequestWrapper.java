package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

public class SDCardAccessRequestWrapper extends ModbusPDU {

    public SDCardAccessRequestWrapper(byte command, byte incomplete_name, byte[] bytes) {
        super(Modbus.SDCARDACCESS_FUNCTION_CODE);

        if (command == 1) {
            // bytes:data byte array -> include data byte after function code

            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incomplete_name;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
        } else if (command == 3) {
            // bytes:data byte array -> include data byte after function code

            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incomplete_name;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
        } else if (command == 4) {
            // bytes:data byte array -> include data byte after function code

            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incomplete_name;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
        } else if (command == 5) {
            // bytes:data byte array -> include data byte after function code

            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incomplete_name;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
        } else if (command == 8) {
            // -> append nothing to this

            m_pdu = new byte[2];
        } else if (command == 2) {
            // -> append nothing to this

            m_pdu = new byte[2];

        } else if (command == 12) {
            // bytes:data byte array -> include data byte after function code
            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incomplete_name;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        } else if (command == 9) {
            // bytes:data byte array -> include data byte after function code
            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incomplete_name;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        } else if (command == 6) {
            // -> append nothing to this

            m_pdu = new byte[2];
        } else if (command == 7) {
            // bytes.length: number of bytes sent

            m_pdu = new byte[3 + bytes.length];

            m_pdu[2] = (byte) bytes.length;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        } else if (command == 10) {
            // bytes:data byte array -> include data byte after function code
            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incomplete_name;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        } else if (command == 11) {
            // bytes:data byte array -> include data byte after function code
            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incomplete_name;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        }

        // function code and command header
        m_pdu[0] = Modbus.SDCARDACCESS_FUNCTION_CODE;
        m_pdu[1] = command;

    }
}
