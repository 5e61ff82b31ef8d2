/*
 * Reads the read-device-id code at byte 2 and the requested object id at byte 3 of an incoming
 * encapsulated-interface-transport request.
 */
package modbus.wrapper;

import modbus.ModbusPDU;

public class ReadDeviceIdentificationIndicationWrapper extends EncapsulatedInterfaceTransportIndicationWrapper {
    public ReadDeviceIdentificationIndicationWrapper(ModbusPDU pdu) {
        super(pdu);
    }

    public byte getReadDeviceIdCode() {
        return m_pdu[2];
    }

    public byte getObjectId() {
        return m_pdu[3];
    }
}
