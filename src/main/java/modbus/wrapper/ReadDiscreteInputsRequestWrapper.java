/*
 * Builds a read-discrete-inputs request with four data bytes: the starting address and the input
 * quantity, each as the two-byte pair from Util.splitWord. The short overload only splits the
 * values and delegates.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

import util.Util;

public class ReadDiscreteInputsRequestWrapper extends ModbusPDU {
    public ReadDiscreteInputsRequestWrapper(short startingAddress, short quantityOfInputs) {
        this(Util.splitWord(startingAddress),Util.splitWord(quantityOfInputs));
    }

    public ReadDiscreteInputsRequestWrapper(byte[] startingAddress, byte[]  quantityOfInputs) {
        super(Modbus.READ_DISCRETE_INPUTS_FUNCTION_CODE, new byte[] {startingAddress[0], startingAddress[1], quantityOfInputs[0], quantityOfInputs[1]});
    }
}
