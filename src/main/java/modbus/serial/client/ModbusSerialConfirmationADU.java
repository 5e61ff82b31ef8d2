/*
 * Serial frame received from a slave, split into address, PDU and CRC, with the CRC stored as
 * received.
 */
package modbus.serial.client;

import modbus.serial.ModbusSerialADU;

public class ModbusSerialConfirmationADU extends ModbusSerialADU
{    
    public ModbusSerialConfirmationADU(byte[] confirmationADU)
    {
        super(confirmationADU);
    }
}
