package modbus.wrapper;

import modbus.ModbusPDU;

public class RunModeRequestWrapper extends ModbusPDU {

    public RunModeRequestWrapper() {
        super((byte) 67);
    }
}
