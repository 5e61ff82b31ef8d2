package modbus.wrapper;

import modbus.ModbusPDU;

public class ReadDeviceIdentificationRequestWrapper extends ModbusPDU {
    public ReadDeviceIdentificationRequestWrapper(byte readDeviceIdCode, byte objectId) {
        // 0x0E is the MEI type for Read Device Identification under function 0x2B.
        super((byte) 0x2B, new byte[] {0x0E, readDeviceIdCode, objectId});
    }
}
