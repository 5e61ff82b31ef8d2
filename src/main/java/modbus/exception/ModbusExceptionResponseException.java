/*
 * Checked exception raised when a confirmation is an exception response. Its message shows the PDU
 * bytes in hex, and it keeps a typed view of the PDU for reading the exception code.
 */
package modbus.exception;

import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;

import util.Util;

public class ModbusExceptionResponseException extends Exception
{
    ModbusExceptionResponsePDU confirmationPDU;
    
    public ModbusExceptionResponseException(ModbusPDU confirmationPDU)
    {
        super("Exception Response: " + Util.toHexString(confirmationPDU.getBytes()));
        // The typed view is rebuilt from the first two bytes only. A PDU shorter than two bytes
        // throws ArrayIndexOutOfBoundsException here.
        this.confirmationPDU = new ModbusExceptionResponsePDU(confirmationPDU.getBytes());
                
    }
    
    public ModbusExceptionResponsePDU getConfirmationPDU() { return confirmationPDU; }
}
