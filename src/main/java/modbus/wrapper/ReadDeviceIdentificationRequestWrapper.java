/*
 * Builds a request PDU whose data bytes are the read-device-identification MEI type, the read code
 * and the starting object id.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

public class ReadDeviceIdentificationRequestWrapper extends ModbusPDU {
    public ReadDeviceIdentificationRequestWrapper(byte readDeviceIdCode, byte objectId) {
        super(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE, new byte[] {Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE, readDeviceIdCode, objectId});
    }
}
