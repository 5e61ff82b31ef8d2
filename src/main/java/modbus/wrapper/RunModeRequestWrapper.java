/*
 * Builds the run-mode request PDU, which carries only the function code.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

public class RunModeRequestWrapper extends ModbusPDU {

    public RunModeRequestWrapper() {
        super(Modbus.RUN_MODE_FUNCTION_CODE);
    }
}
