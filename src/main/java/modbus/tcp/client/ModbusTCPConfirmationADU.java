/*
 * Wraps the raw bytes of a server reply, split into MBAP header and PDU.
 */
package modbus.tcp.client;

import modbus.tcp.ModbusTCPADU;

public class ModbusTCPConfirmationADU extends ModbusTCPADU
{
    public ModbusTCPConfirmationADU(byte[] confirmationADU)
    {
        super(confirmationADU);
    }
}
