/*
 * Builds a device-list request PDU whose only data byte is the given request type.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

public class ReadDeviceListRequestWrapper extends ModbusPDU {
    public ReadDeviceListRequestWrapper(byte requestType) {
        super(Modbus.READ_DEVICE_LIST_FUNCTION_CODE, new byte[] {requestType});
    }
}
