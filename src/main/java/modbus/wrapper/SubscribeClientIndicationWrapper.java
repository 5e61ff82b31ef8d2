/*
 * Decodes a subscribe-client indication holding a length-prefixed device ID. The ID length is the
 * unsigned byte at index 1, and the ID bytes follow from index 2.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.UnsignedByte;

public class SubscribeClientIndicationWrapper extends ModbusPDU {

    public SubscribeClientIndicationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public String getDeviceID() {
        // The bytes are decoded with the platform default charset, the same one
        // SubscribeClientRequestWrapper uses to encode them.
        return new String(getDeviceIdValue());
    }

    public byte[] getDeviceIdValue() {
        int intDeviceIdLength = UnsignedByte.toIntValue(m_pdu[1]);

        return Arrays.copyOfRange(m_pdu, 2, 2 + intDeviceIdLength);
    }
}
