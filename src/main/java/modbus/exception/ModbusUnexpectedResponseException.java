/*
 * Checked exception for a confirmation that does not match its request. It keeps the received PDU
 * as given and puts its bytes in hex in the message.
 */
package modbus.exception;

import modbus.ModbusPDU;

import util.Util;

public class ModbusUnexpectedResponseException extends Exception
{
    ModbusPDU confirmationPDU;
    
    public ModbusUnexpectedResponseException(ModbusPDU confirmationPDU)
    {
        super("Unexpected Response: " + Util.toHexString(confirmationPDU.getBytes()));
        this.confirmationPDU = confirmationPDU;
    }
    
    public ModbusPDU getConfirmationPDU() { return confirmationPDU; }
}
