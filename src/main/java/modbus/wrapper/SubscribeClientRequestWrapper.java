/*
 * Builds a subscribe-client request carrying the device ID as a length-prefixed byte string.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

public class SubscribeClientRequestWrapper extends ModbusPDU {

    public SubscribeClientRequestWrapper(String strDeviceID) {
        super(Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE);

        // The ID is encoded with the platform default charset.
        byte[] deviceIdValue = strDeviceID.getBytes();
        m_pdu = new byte[2 + deviceIdValue.length];

        m_pdu[0] = Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE;
        // The length is kept in one byte, so a 256-byte ID is labelled 0, while all of its bytes
        // are still copied.
        m_pdu[1] = (byte) deviceIdValue.length;
        System.arraycopy(deviceIdValue, 0, m_pdu, 2, deviceIdValue.length);
    }

}
