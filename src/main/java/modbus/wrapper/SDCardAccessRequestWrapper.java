/*
 * Builds an SD card access request PDU. The function code goes at index 0, the command at index 1,
 * and then a payload that depends on the command. Name-style commands add the incompleteName byte
 * and then the given bytes. WRITE_FILE puts a length byte in that slot instead, and CLOSE_FILE,
 * READ_DIR and READ_FILE send only the two header bytes.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

import util.SDCardFunction;

public class SDCardAccessRequestWrapper extends ModbusPDU {

    public SDCardAccessRequestWrapper(byte command, byte incompleteName, byte[] bytes) {
        super(Modbus.SDCARDACCESS_FUNCTION_CODE);

        if (command == SDCardFunction.OPEN_DIR) {
            // bytes:data byte array -> include data byte after function code

            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incompleteName;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
        } else if (command == SDCardFunction.MK_DIR) {
            // bytes:data byte array -> include data byte after function code

            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incompleteName;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
        } else if (command == SDCardFunction.CH_DIR) {
            // bytes:data byte array -> include data byte after function code

            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incompleteName;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
        } else if (command == SDCardFunction.OPEN_FILE) {
            // bytes:data byte array -> include data byte after function code

            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incompleteName;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
        } else if (command == SDCardFunction.CLOSE_FILE) {
            // -> append nothing to this

            m_pdu = new byte[2];
        } else if (command == SDCardFunction.READ_DIR) {
            // -> append nothing to this

            m_pdu = new byte[2];

        } else if (command == SDCardFunction.CREATE_FILE) {
            // bytes:data byte array -> include data byte after function code
            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incompleteName;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        } else if (command == SDCardFunction.DELETE) {
            // bytes:data byte array -> include data byte after function code
            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incompleteName;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        } else if (command == SDCardFunction.READ_FILE) {
            // -> append nothing to this

            m_pdu = new byte[2];
        } else if (command == SDCardFunction.WRITE_FILE) {
            // bytes.length: number of bytes sent

            m_pdu = new byte[3 + bytes.length];

            // The payload length is cast to one byte, so a 300-byte write is labelled 44, and any
            // length up to 255 reads back unsigned.
            m_pdu[2] = (byte) bytes.length;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        } else if (command == SDCardFunction.RENAME) {
            // bytes:data byte array -> include data byte after function code
            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incompleteName;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        } else if (command == SDCardFunction.STATUS) {
            // bytes:data byte array -> include data byte after function code
            m_pdu = new byte[3 + bytes.length];

            // NOTE Leave incomplete name intact
            m_pdu[2] = incompleteName;
            System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);

        }

        // function code and command header
        m_pdu[0] = Modbus.SDCARDACCESS_FUNCTION_CODE;
        // If the command matched no branch, m_pdu is still the array made by the super constructor
        // when these header bytes are written.
        m_pdu[1] = command;

    }
}
