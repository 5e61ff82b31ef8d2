/*
 * Builds the subscribe-client response by echoing the indication's bytes unchanged.
 */
package modbus.wrapper;

import modbus.ModbusPDU;

public class SubscribeClientResponseWrapper extends ModbusPDU {

    public SubscribeClientResponseWrapper(ModbusPDU indicationPDU) {
        super(indicationPDU.getBytes());
    }
}
