package modbus.wrapper;

import modbus.ModbusPDU;

public class SubscribeClientRequestWrapper extends ModbusPDU {

    public SubscribeClientRequestWrapper(String strDeviceID) {
        super((byte) 101);

        byte[] deviceIdValue = strDeviceID.getBytes();
        m_pdu = new byte[2 + deviceIdValue.length];

        m_pdu[0] = 101;
        m_pdu[1] = (byte) deviceIdValue.length;
        System.arraycopy(deviceIdValue, 0, m_pdu, 2, deviceIdValue.length);
    }

}
