/*
 * Builds a read-input-registers request with four data bytes: the starting address and the
 * register quantity, each as the two-byte pair from Util.splitWord. The short overload only splits
 * the values and delegates.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

import util.Util;

public class ReadInputRegistersRequestWrapper extends ModbusPDU {
    public ReadInputRegistersRequestWrapper(short startingAddress, short quantityOfInputRegisters) {
        this(Util.splitWord(startingAddress),Util.splitWord(quantityOfInputRegisters));
    }

    public ReadInputRegistersRequestWrapper(byte[] startingAddress, byte[] quantityOfInputRegisters) {
        super(Modbus.READ_INPUT_REGISTERS_FUNCTION_CODE, new byte[] {startingAddress[0], startingAddress[1], quantityOfInputRegisters[0], quantityOfInputRegisters[1]});
    }
}
