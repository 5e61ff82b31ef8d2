/*
 * Builds a Modbus serial request frame from a slave address and a PDU, computing its CRC from both
 * when it is constructed.
 */
package modbus.serial.client;

import modbus.ModbusPDU;
import modbus.serial.ModbusSerialADU;

public class ModbusSerialRequestADU extends ModbusSerialADU{

    /**
     * Raw PDU bytes are wrapped in a ModbusPDU first, so both constructors compute the CRC the
     * same way.
     */
    public ModbusSerialRequestADU(byte address, byte[] pdu) {
        this(address, new ModbusPDU(pdu));
    }

    public ModbusSerialRequestADU(byte address, ModbusPDU pdu) {
        super(address, pdu, ModbusSerialADU.crc(address, pdu.getBytes()));
    }
}
