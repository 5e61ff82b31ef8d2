/*
 * Builds a device-list response PDU: the function code, the two caller-supplied more-follows
 * bytes, a count of strings, then each string as a one-byte length followed by its bytes. A first
 * pass sizes the array and a second fills it, so both passes must encode each string the same way.
 */
package modbus.wrapper;

import java.util.ArrayList;

import modbus.Modbus;
import modbus.ModbusPDU;

public class ReadDeviceListResponseWrapper extends ModbusPDU {
    public ReadDeviceListResponseWrapper(byte[] moreFollows, ArrayList<String> objects) {
        super(Modbus.READ_DEVICE_LIST_FUNCTION_CODE);

        // Four header bytes come first; e.g. strings "A" and "BC" give 4 + 2 + 3 = 9 bytes.
        int intResponseByteCount = 4;
        for (int i = 0; i < objects.size(); i++) {
            byte[] deviceIdValue = (objects.get(i)).getBytes();
            intResponseByteCount += (1 + deviceIdValue.length);
        }

        m_pdu = new byte[intResponseByteCount];

        m_pdu[0] = Modbus.READ_DEVICE_LIST_FUNCTION_CODE;
        m_pdu[1] = moreFollows[0];
        m_pdu[2] = moreFollows[1];
        m_pdu[3] = (byte) objects.size();

        for (int intObjectIndex=0, intPduByteIndex=4;intObjectIndex<objects.size();) {

            byte[] deviceIdValue = (objects.get(intObjectIndex)).getBytes();
            m_pdu[intPduByteIndex] = (byte) deviceIdValue.length;

            System.arraycopy(deviceIdValue, 0, m_pdu, intPduByteIndex + 1, deviceIdValue.length);

            intPduByteIndex += (1 + deviceIdValue.length);
            ++intObjectIndex;
        }
    }
}
