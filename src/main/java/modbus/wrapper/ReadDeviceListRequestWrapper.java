package modbus.wrapper;

import modbus.ModbusPDU;

public class ReadDeviceListRequestWrapper extends ModbusPDU {
    public ReadDeviceListRequestWrapper(byte requestType) {
        // Function code 0x64 followed by one data byte, the request type.
        super((byte) 0x64, new byte[] {requestType});
    }
}
