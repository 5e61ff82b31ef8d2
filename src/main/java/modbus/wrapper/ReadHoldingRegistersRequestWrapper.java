/*
 * Builds a read-holding-registers request with four data bytes: the starting address and the
 * register quantity, each as the two-byte pair from Util.splitWord. The short overload only splits
 * the values and delegates.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

import util.Util;

public class ReadHoldingRegistersRequestWrapper extends ModbusPDU {
    public ReadHoldingRegistersRequestWrapper(short startingAddress, short quantityOfRegisters) {
        this(Util.splitWord(startingAddress),Util.splitWord(quantityOfRegisters));
    }

    public ReadHoldingRegistersRequestWrapper(byte[] startingAddress, byte[] quantityOfRegisters) {
        super(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE, new byte[] {startingAddress[0], startingAddress[1], quantityOfRegisters[0], quantityOfRegisters[1]});
    }
}
