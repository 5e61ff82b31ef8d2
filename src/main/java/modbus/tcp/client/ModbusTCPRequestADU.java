/*
 * Client request frame built from an MBAP header and a PDU that the caller has already assembled.
 */
package modbus.tcp.client;

import modbus.ModbusPDU;
import modbus.tcp.MBAPHeader;
import modbus.tcp.ModbusTCPADU;

public class ModbusTCPRequestADU extends ModbusTCPADU
{
    public ModbusTCPRequestADU(MBAPHeader header, ModbusPDU pdu)
    {
        super(header, pdu);
    }
}
