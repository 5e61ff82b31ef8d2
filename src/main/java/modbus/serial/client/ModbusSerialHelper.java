/*
 * Client-side Modbus calls over a serial RTU master. Each call builds a request PDU, exchanges it
 * through the shared master while holding that master's lock, then validates the confirmation
 * before decoding it. readHoldingRegisters rejects exception responses, replies with any other
 * function code, and byte counts that differ from twice the requested quantity.
 */
package modbus.serial.client;

import modbus.Modbus;
import modbus.ModbusADU;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusHelper;
import modbus.ModbusPDU;
import modbus.NegativeConfirmationException;
import modbus.Register;
import modbus.exception.ModbusExceptionResponseException;
import modbus.exception.ModbusUnexpectedResponseException;
import modbus.wrapper.ReadHoldingRegistersConfirmationWrapper;
import modbus.wrapper.ReadHoldingRegistersRequestWrapper;

public class ModbusSerialHelper extends ModbusHelper
{
    /**
     * The master's monitor is the lock, so helpers that share one master instance never interleave
     * their exchanges.
     */
    public ModbusSerialRTUMaster protocol;
    
    public ModbusSerialHelper(ModbusSerialRTUMaster protocol)
    {
        this.protocol = protocol;
    }
    
    @Override
    protected ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException
    {
        ModbusADU confirmationADU = null;
        
        // The lock covers only the request/confirmation exchange; extracting and decoding the PDU
        // happen after it is released.
        synchronized(protocol) { confirmationADU = protocol.handshaking(requestPDU); }
        
        return confirmationADU.getPDU();
    }
    
    @Override
    public Register[] readHoldingRegisters(short startingAddress, short quantityOfRegisters) 
            throws NegativeConfirmationException,
            ModbusExceptionResponseException,
            ModbusUnexpectedResponseException
    {
        ModbusPDU requestPDU = new ReadHoldingRegistersRequestWrapper(startingAddress, quantityOfRegisters);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        
        // The exception check must come first: a reply of 0x83 differs from 0x03 and would
        // otherwise be reported only as an unexpected response.
        if(ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU))
            throw new ModbusExceptionResponseException(confirmationPDU);
        else
            if(confirmationPDU.getFunctionCode() != Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE)
                throw new ModbusUnexpectedResponseException(confirmationPDU);
        
        ReadHoldingRegistersConfirmationWrapper wrapper = 
                new ReadHoldingRegistersConfirmationWrapper(confirmationPDU);
        // Byte count in the response, read as unsigned, must match the registers requested
        if(Byte.toUnsignedInt(wrapper.getByteCount()) != 2 * quantityOfRegisters)
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        
        return wrapper.getRegistersValue();
    }
}
