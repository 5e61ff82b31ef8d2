/*
 * Exposes the request-type byte at offset 1 of a received device-list request.
 */
package modbus.wrapper;

import modbus.ModbusPDU;

public class ReadDeviceListIndicationWrapper extends ModbusPDU {
    public ReadDeviceListIndicationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte getRequestType() {
        return m_pdu[1];
    }
}
