/*
 * Returns copies of the two-byte starting address at offsets 1 to 2 and the two-byte register
 * quantity at 3 to 4 of a received holding-registers request.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

public class ReadHoldingRegistersIndicationWrapper extends ModbusPDU {
    public ReadHoldingRegistersIndicationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte[] getStartingAddress() {
        return Arrays.copyOfRange(m_pdu,1,3);
    }

    public byte[] getQuantityOfRegisters() {
        return Arrays.copyOfRange(m_pdu,3,5);
    }
}
