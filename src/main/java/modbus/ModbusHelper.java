/*
 * Client-side Modbus operations built on one abstract exchange, handshaking, which a subclass
 * implements to send a request PDU and return the confirmation PDU. Each public method wraps its
 * arguments in a request wrapper and calls handshaking. It turns an exception response into
 * ModbusExceptionResponseException and a wrong function code or byte count into
 * ModbusUnexpectedResponseException, then decodes the confirmation through its wrapper. The
 * multi-exchange operations (device identification, file exchange, byte access, SD card access)
 * loop over several requests and resend after a server-busy reply, which isServerBusyException
 * reports after a 10 ms pause. TransferFactory builds on the SD card methods: a worker thread
 * moves a file in slices through a one-slot buffer while the caller writes or reads it as a plain
 * OutputStream or InputStream.
 */
package modbus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import modbus.exception.ModbusExceptionResponseException;
import modbus.exception.ModbusUnexpectedResponseException;
import modbus.wrapper.EncapsulatedInterfaceTransportConfirmationWrapper;
import modbus.wrapper.ExchangeFileConfirmationWrapper;
import modbus.wrapper.ExchangeFileRequestWrapper;
import modbus.wrapper.ExchangeModeConfirmationWrapper;
import modbus.wrapper.ExchangeModeRequestWrapper;
import modbus.wrapper.MaskWriteRegisterRequestWrapper;
import modbus.wrapper.PasswordConfirmationWrapper;
import modbus.wrapper.PasswordRequestWrapper;
import modbus.wrapper.ReadCoilsConfirmationWrapper;
import modbus.wrapper.ReadCoilsRequestWrapper;
import modbus.wrapper.ReadDeviceIdentificationConfirmationWrapper;
import modbus.wrapper.ReadDeviceIdentificationRequestWrapper;
import modbus.wrapper.ReadDiscreteInputsConfirmationWrapper;
import modbus.wrapper.ReadDiscreteInputsRequestWrapper;
import modbus.wrapper.ReadHoldingRegistersConfirmationWrapper;
import modbus.wrapper.ReadHoldingRegistersRequestWrapper;
import modbus.wrapper.ReadInputRegistersConfirmationWrapper;
import modbus.wrapper.ReadInputRegistersRequestWrapper;
import modbus.wrapper.ReadWriteBytesConfirmationWrapper;
import modbus.wrapper.ReadWriteBytesRequestWrapper;
import modbus.wrapper.ReadWriteMultipleRegistersConfirmationWrapper;
import modbus.wrapper.ReadWriteMultipleRegistersRequestWrapper;
import modbus.wrapper.RunModeRequestWrapper;
import modbus.wrapper.SDCardAccessConfirmationWrapper;
import modbus.wrapper.SDCardAccessRequestWrapper;
import modbus.wrapper.WriteMultipleCoilsRequestWrapper;
import modbus.wrapper.WriteMultipleRegistersRequestWrapper;
import modbus.wrapper.WriteSingleCoilRequestWrapper;
import modbus.wrapper.WriteSingleRegisterRequestWrapper;

import util.SDCardFileObject;
import util.SDCardFunction;
import util.SDCardUtilities;
import util.UnsignedByte;
import util.UnsignedShort;
import util.Util;

/**
 * Modbus protocol helper class
 */
public abstract class ModbusHelper {

    /**
     * Carries one request to the server and returns its confirmation; each operation below calls
     * it once per exchange and does all checking of the result itself, so a subclass only supplies
     * the transport. A failed exchange surfaces as NegativeConfirmationException, which every
     * caller here lets through unchanged.
     */
    protected abstract ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException;

    /**
     * Answers true only for an exception response whose code equals
     * Modbus.SERVER_BUSY_EXCEPTION_CODE, and in that case pauses 10 ms before returning, so the
     * retry loops that call it and then resend are throttled by this pause. Any other PDU,
     * including other exception responses, returns false at once without waiting.
     */
    protected boolean isServerBusyException(ModbusPDU confirmationPDU) {
        // Exception code 0x6 = Server Busy
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            // The exception code is read by re-parsing the confirmation's raw bytes as a
            // ModbusExceptionResponsePDU.
            ModbusExceptionResponsePDU exceptionPDU = new ModbusExceptionResponsePDU(confirmationPDU.getBytes());
            if (exceptionPDU.getExceptionCode() == Modbus.SERVER_BUSY_EXCEPTION_CODE) {
                try {
                    Logger.getLogger(getClass().getName()).info("Server Busy: waiting 10 ms");
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    // An interrupt during the pause is only logged; the method still reports busy,
                    // so the caller resends just as it would after a full pause.
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Interrupted Exception: {0}", ex.getMessage());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Requests read device ID code 0x01 starting at object 0x00, the basic category of the Modbus
     * device identification service from its first object; readDeviceIdentification keeps asking
     * until the server reports that no more objects follow.
     */
    public String[] readBasicDeviceIdentification()
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        byte readDeviceIdCode = (byte)0x01;
        byte objectID = (byte)0x00;
        return readDeviceIdentification(readDeviceIdCode, objectID);
}

    public boolean[] readCoils(short startingAddress, short quantityOfCoils)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        // Every read below follows the same order: build the request, exchange it, reject an
        // exception reply, reject a wrong function code, then decode.
        ModbusPDU requestPDU = new ReadCoilsRequestWrapper(startingAddress, quantityOfCoils);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        if (confirmationPDU.getFunctionCode() != Modbus.READ_COILS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        ReadCoilsConfirmationWrapper wrapper = new ReadCoilsConfirmationWrapper(confirmationPDU);
        // The PDU bytes are the function code, the byte count field and the data, so the length
        // minus 2 must equal the byte count. Example: a 4-byte confirmation passes only if the
        // field reads 2; toUnsignedInt keeps counts above 127 positive.
        if (confirmationPDU.getBytes().length - 2 != Byte.toUnsignedInt(wrapper.getByteCount())) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        boolean[] coils = wrapper.getCoilsValue();
        // copyOfRange cuts the decoded states to exactly the requested count, so fill bits of the
        // last data byte are dropped; if the decoded array were shorter, the missing entries would
        // come back as false.
        return Arrays.copyOfRange(coils, 0, new Register(quantityOfCoils).intValue());
    }

    /**
     * Same exchange and checks as readCoils, for discrete inputs; the result is cut to
     * quantityOfInputs entries in the same way.
     */
    public boolean[] readDiscreteInputs(short startingAddress, short quantityOfInputs)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new ReadDiscreteInputsRequestWrapper(startingAddress, quantityOfInputs);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        if (confirmationPDU.getFunctionCode() != Modbus.READ_DISCRETE_INPUTS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        ReadDiscreteInputsConfirmationWrapper wrapper = new ReadDiscreteInputsConfirmationWrapper(confirmationPDU);
        if (confirmationPDU.getBytes().length - 2 != Byte.toUnsignedInt(wrapper.getByteCount())) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        boolean[] inputs = wrapper.getInputsValue();
        return Arrays.copyOfRange(inputs, 0, new Register(quantityOfInputs).intValue());
    }

    /**
     * Reads holding registers with the same length check as readCoils, but returns the registers
     * as the wrapper decodes them, without cutting to quantityOfRegisters.
     */
    public Register[] readHoldingRegisters(short startingAddress, short quantityOfRegisters)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        ModbusPDU requestPDU = new ReadHoldingRegistersRequestWrapper(startingAddress, quantityOfRegisters);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        if (confirmationPDU.getFunctionCode() != Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        ReadHoldingRegistersConfirmationWrapper wrapper = new ReadHoldingRegistersConfirmationWrapper(confirmationPDU);
        if (confirmationPDU.getBytes().length - 2 != Byte.toUnsignedInt(wrapper.getByteCount())) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        return wrapper.getRegistersValue();
    }

    /**
     * Input-register counterpart of readHoldingRegisters with identical checks and the same uncut
     * result.
     */
    public Register[] readInputRegisters(short startingAddress, short quantityOfInputRegisters)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        ModbusPDU requestPDU = new ReadInputRegistersRequestWrapper(startingAddress, quantityOfInputRegisters);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        if (confirmationPDU.getFunctionCode() != Modbus.READ_INPUT_REGISTERS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        ReadInputRegistersConfirmationWrapper wrapper = new ReadInputRegistersConfirmationWrapper(confirmationPDU);
        if (confirmationPDU.getBytes().length - 2 != Byte.toUnsignedInt(wrapper.getByteCount())) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        return wrapper.getRegistersValue();
    }

    /**
     * Writes one coil; success means only that the confirmation is not an exception and carries
     * the write single coil function code, the echoed address and value are not compared with the
     * request.
     */
    public void writeSingleCoil(short outputAddress, boolean blnOutputValue)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        ModbusPDU requestPDU = new WriteSingleCoilRequestWrapper(outputAddress, blnOutputValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        // Check
        if (confirmationPDU.getFunctionCode() != Modbus.WRITE_SINGLE_COIL_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }

    /**
     * Writes one register; as with writeSingleCoil only the exception and the function code of the
     * reply are checked.
     */
    public void writeSingleRegister(short registerAddress, short registerValue)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        ModbusPDU requestPDU = new WriteSingleRegisterRequestWrapper(registerAddress, registerValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        // Check
        if (confirmationPDU.getFunctionCode() != Modbus.WRITE_SINGLE_REGISTER_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }

    /**
     * Sends a password request in the given mode and returns nothing; the confirmation only has to
     * pass the exception, function code and byte count checks, the last one the same
     * length-minus-2 rule as the reads.
     */
    public void readWritePassword(byte mode, byte[] passwordValue)
            throws NegativeConfirmationException, ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        ModbusPDU requestPDU = new PasswordRequestWrapper(mode, passwordValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        if (confirmationPDU.getFunctionCode() != Modbus.PASSWORD_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        PasswordConfirmationWrapper wrapper = new PasswordConfirmationWrapper(confirmationPDU);
        if (confirmationPDU.getBytes().length - 2 != Byte.toUnsignedInt((byte) wrapper.getByteCount())) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }

    }

    public byte readExceptionStatus()
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void diagnostics(int intSubFunction, int[] data)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public int[] getCommEventCounter()
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void getCommEventLog()
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Writes all entries of blnOutputsValue from initialOutput in one request; as with the single
     * writes only the reply's function code is checked.
     */
    public void writeMultipleCoils(short initialOutput, boolean[] blnOutputsValue)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        ModbusPDU requestPDU = new WriteMultipleCoilsRequestWrapper(initialOutput, blnOutputsValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        // Check
        if (confirmationPDU.getFunctionCode() != Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }

    /**
     * Writes all entries of registersValue from initialRegister in one request, checking only
     * exception and function code of the reply.
     */
    public void writeMultipleRegisters(short initialRegister, short[] registersValue)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        ModbusPDU requestPDU = new WriteMultipleRegistersRequestWrapper(initialRegister, registersValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        // Check
        if (confirmationPDU.getFunctionCode() != Modbus.WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }

    public void reportSlaveID()
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void readFileRecord()
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void writeFileRecord()
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Asks the server to combine the register at referenceAddress with andMask and orMask; the
     * reply is checked only for an exception and its function code.
     */
    public void maskWriteRegister(short referenceAddress, short andMask, short orMask)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new MaskWriteRegisterRequestWrapper(referenceAddress, andMask, orMask);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        // Check
        if (confirmationPDU.getFunctionCode() != Modbus.MASK_WRITE_REGISTER_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }

    /**
     * Writes writeRegistersValue from writeStartingAddress and reads quantityToRead registers from
     * readStartingAddress in one exchange; the read registers are returned after the byte count
     * check used by the plain reads.
     */
    public Register[] readWriteMultipleRegisters(short readStartingAddress, short quantityToRead, short writeStartingAddress, short[] writeRegistersValue)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new ReadWriteMultipleRegistersRequestWrapper(readStartingAddress, quantityToRead, writeStartingAddress, writeRegistersValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        if (confirmationPDU.getFunctionCode() != Modbus.READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        ReadWriteMultipleRegistersConfirmationWrapper wrapper = new ReadWriteMultipleRegistersConfirmationWrapper(confirmationPDU);
        if (confirmationPDU.getBytes().length - 2 != Byte.toUnsignedInt(wrapper.getByteCount())) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        return wrapper.getRegistersValue();
    }

    public void readFIFOQueue()
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Collects device identification objects over as many exchanges as the server needs.
     * moreFollows starts at 0xFF so the loop runs at least once; each accepted confirmation
     * replaces it and moves objectID to the next object id the server names, so the next request
     * continues where the last one stopped. The loop ends once a confirmation carries any
     * moreFollows other than 0xFF.
     */
    public String[] readDeviceIdentification(byte readDeviceIdCode, byte objectID)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        byte moreFollows = (byte) 0xFF;
        ArrayList<String> objects = new ArrayList<>();

        // Loop until all data has been received
        do {
            // Rebuilt each pass from the current objectID; after a busy reply neither objectID nor
            // moreFollows has changed, so the identical request goes out again.
            ModbusPDU requestPDU = new ReadDeviceIdentificationRequestWrapper(readDeviceIdCode, objectID);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // If a Server Busy Exception occurs, we can ignore it and
                // resend the request later, if no other exception occurs
                if (!isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } else {
                if (confirmationPDU.getFunctionCode() != Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE) {
                    throw new ModbusUnexpectedResponseException(confirmationPDU);
                }
                // The encapsulated interface transport function code alone does not say which
                // service replied, so the wrapper must also recognise a read device identification
                // confirmation.
                if (!EncapsulatedInterfaceTransportConfirmationWrapper.isReadDeviceIdentificationConfirmation(confirmationPDU)) {
                    throw new ModbusUnexpectedResponseException(confirmationPDU);
                }
                ReadDeviceIdentificationConfirmationWrapper wrapper = new ReadDeviceIdentificationConfirmationWrapper(confirmationPDU);
                // Only a confirmation that passed both checks updates the continuation state read
                // by the loop condition.
                moreFollows = wrapper.getMoreFollows();
                objectID = wrapper.getNextObjectId();
                int intNumberOfObjects = wrapper.getObjectCount();
                byte[][] objectsBytes = wrapper.getObjects();
                // Add the objects to the list
                for (int intObjectIndex = 0; intObjectIndex < intNumberOfObjects; intObjectIndex++) {
                    // Only the first getObjectCount entries are taken; each is decoded with the
                    // platform default charset, and objects keep their arrival order across all
                    // exchanges.
                    objects.add(new String(objectsBytes[intObjectIndex]));
                }
            }
        } while (moreFollows == (byte) 0xFF);

        return objects.toArray(new String[0]);
    }

    /**
     * Sends a request without parameters; only exception and function code of the reply are
     * checked.
     */
    public void runMode()
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        ModbusPDU requestPDU = new RunModeRequestWrapper();
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        // Check
        if (confirmationPDU.getFunctionCode() != Modbus.RUN_MODE_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }

    /**
     * Sends opts, sect, addr and size in one request and returns the avSize field of the
     * confirmation as an unsigned 32-bit count; a busy reply is thrown like any other exception
     * here.
     */
    public long exchangeMode(short opts, byte sect, int addr, int size)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        ModbusPDU requestPDU = new ExchangeModeRequestWrapper(opts, sect, addr, size);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        if (confirmationPDU.getFunctionCode() != Modbus.EXCHANGE_MODE_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        ExchangeModeConfirmationWrapper wrapper = new ExchangeModeConfirmationWrapper(confirmationPDU);
        byte[] avSize = wrapper.getAvSize();
        // Util.toInt yields a signed int; masking with 0xFFFFFFFFL after widening removes the sign
        // extension, so an int of -1 comes back as 4294967295.
        return 0xFFFFFFFFL & Util.toInt(avSize);
    }

    /**
     * numBytes is an unsigned count from 0 to 255. Each pass asks for the part still missing,
     * numBytes minus what result already holds. In read mode every confirmation's bytes are
     * appended; any other mode ends after the first accepted confirmation and returns an empty
     * array.
     */
    public byte[] exchangeFile(byte mode, byte numBytes, byte[] bytes)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException, IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        do {
            // Example: numBytes 0xC8 is 200; after 60 bytes have arrived the next request asks for
            // 140, narrowed back to a byte for the request.
            byte bytesToReadOrWrite = new Integer(UnsignedByte.toIntValue(numBytes) - result.size()).byteValue();
            ModbusPDU requestPDU = new ExchangeFileRequestWrapper(mode, bytesToReadOrWrite, bytes);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // If a Server Busy Exception occurs, we can ignore it and
                // resend the request later, if no other exception occurs
                if (!isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
                // continue in a do-while(true) jumps back to the top, so after the busy pause the
                // same remaining count is requested again.
                continue;
            }
            if (confirmationPDU.getFunctionCode() != Modbus.EXCHANGE_FILE_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            ExchangeFileConfirmationWrapper wrapper = new ExchangeFileConfirmationWrapper(confirmationPDU);
            if (mode == ExchangeFileRequestWrapper.READ_MODE) {
                byte[] readBytes = wrapper.getReadBytes();
                result.write(readBytes);
                // Another request follows only while fewer than numBytes are collected and the
                // server still reports available bytes; a reply with getAvBytes 0 ends the loop
                // even short of numBytes, returning what was collected.
                if ((result.size() < UnsignedByte.toIntValue(numBytes)) && (wrapper.getAvBytes() != 0)) {
                    continue;
                }
            }
            break;
        } while(true);
        return result.toByteArray();
    }

    /**
     * Like exchangeFile but with a 16-bit unsigned count. In read mode bytes are appended until
     * bytecount are collected. In store data mode the server announces how many bytes it prepared;
     * that must match the request, and the data is then pulled with readBytes. A confirmation in
     * any other mode ends the loop after one exchange with nothing collected.
     */
    public byte[] readWriteBytes(byte mode, short poucallindex, int offset, short bytecount, byte[] bytes)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException, IOException {
        
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        do {
            // Example: bytecount 300 with 120 bytes collected asks for 180; the remainder passes
            // through short before being stored in an int.
            int bytesToReadOrWrite = new Integer(UnsignedShort.toIntValue(bytecount) - result.size()).shortValue();
            ModbusPDU requestPDU = new ReadWriteBytesRequestWrapper(mode, poucallindex, offset, bytesToReadOrWrite, bytes);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // If a Server Busy Exception occurs, we can ignore it and
                // resend the request later, if no other exception occurs
                if (!isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
                continue;
            }
            if (confirmationPDU.getFunctionCode() != Modbus.READWRITEBYTES_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            ReadWriteBytesConfirmationWrapper wrapper = new ReadWriteBytesConfirmationWrapper(confirmationPDU);
            if (wrapper.getMode() == ReadWriteBytesRequestWrapper.READ_MODE) {
                byte[] readBytes = wrapper.getReadBytes();
                result.write(readBytes);
                if (result.size() < UnsignedShort.toIntValue(bytecount)) {
                    // offset moves by the bytes actually received, so the next request continues
                    // right after them: a first reply of 100 bytes at offset 0 makes the next
                    // request start at 100.
                    offset += readBytes.length;
                    continue;
                }
            }
            else if (wrapper.getMode() == ReadWriteBytesRequestWrapper.STORE_DATA_MODE) {
                int numBytes = wrapper.getNumBytes();
                // A mismatch between the announced count and the one asked for is treated as a
                // failed confirmation, as is a slice read that yields another total.
                if (numBytes != bytesToReadOrWrite) {
                    throw new NegativeConfirmationException("Received data not OK");
                }
                byte[] readBytes = readBytes(numBytes);
                result.write(readBytes);
                if (result.size() != bytesToReadOrWrite) {
                    throw new NegativeConfirmationException("Received data not OK");
                }
            }
            break;            
        } while (true);
        return result.toByteArray();
    }

    /**
     * Largest slice, in bytes, that readBytes asks for in one READ_SLICE_MODE request.
     */
    public static final int MAX_BYTES_DATA_ACCESS = 54;

    /**
     * Pulls bytecount bytes in slices of at most MAX_BYTES_DATA_ACCESS, moving offset and the
     * remaining count by the full slice size per accepted reply. Example: 120 bytes go as 54, 54
     * and 12; the remaining count runs 120, 66, 12, -42 and the result returns after the third
     * slice. A reply in another mode or with a slice of other length than asked ends early with
     * what was collected, which readWriteBytes then rejects through its size check.
     */
    private byte[] readBytes(int bytecount)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException, IOException {
       
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int offset = 0;
        int readbytes;
        int requiredreadbytes = bytecount;
        do {
            if (requiredreadbytes >= MAX_BYTES_DATA_ACCESS) {
                readbytes = MAX_BYTES_DATA_ACCESS;
            } else {
                readbytes = requiredreadbytes;
            }
            // Slice reads always use index 0 and no payload; only offset and length change from
            // request to request.
            ModbusPDU requestPDU = new ReadWriteBytesRequestWrapper((byte) ReadWriteBytesRequestWrapper.READ_SLICE_MODE, (short) 0x00, offset, readbytes, null);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // If a Server Busy Exception occurs, we can ignore it and
                // resend the request later, if no other exception occurs
                if (!isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } else {
                if (confirmationPDU.getFunctionCode() != Modbus.READWRITEBYTES_FUNCTION_CODE) {
                    throw new ModbusUnexpectedResponseException(confirmationPDU);
                }
                ReadWriteBytesConfirmationWrapper wrapper = new ReadWriteBytesConfirmationWrapper(confirmationPDU);
                // Each slice reply must echo READ_SLICE_MODE and carry exactly the length asked
                // for before it is appended.
                if (wrapper.getMode() != ReadWriteBytesRequestWrapper.READ_SLICE_MODE) {
                    return result.toByteArray();
                }
                byte[] readBytes = wrapper.getReadBytes();
                if (readBytes.length != readbytes) {
                    return result.toByteArray();                    
                }
                result.write(readBytes);
                offset += MAX_BYTES_DATA_ACCESS;
                requiredreadbytes -= MAX_BYTES_DATA_ACCESS;
                if (requiredreadbytes <= 0) {
                    return result.toByteArray();
                }
            }
            // Reached after a busy reply, which repeats the same slice, and after an accepted
            // slice with data still missing; either way the thread yields before the next request.
            Thread.yield();
        } while (true);
    }
    /**
     * Name bytes per SD card access request; sendFileNameOrDirName and readFileStatus split longer
     * names into parts of this size.
     */
    public static final int MAX_SDCARD_DIR_OR_FILE = 59;
    /**
     * Size of the slices TransferOutputStream collects before handing them to its worker.
     */
    public static final int MAX_SDCARD_DATA_FILE = 60;

    /**
     * True only for an exception response carrying Modbus.END_OF_SDCARD_READ_LIST_EXCEPTION_CODE;
     * unlike isServerBusyException it never waits.
     */
    private boolean isEndOfSdcardReadListException(ModbusPDU confirmationPDU) {
        // Exception code 0x50 = End of SDCardReadList
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            ModbusExceptionResponsePDU exceptionPDU = new ModbusExceptionResponsePDU(confirmationPDU.getBytes());
            if (exceptionPDU.getExceptionCode() == Modbus.END_OF_SDCARD_READ_LIST_EXCEPTION_CODE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a name as ISO-8859-1 bytes in parts of at most MAX_SDCARD_DIR_OR_FILE bytes, each
     * followed by a zero byte and flagged incompleteName 1 except the last. Example: a 130-byte
     * name goes as 59, 59 and 12 bytes, the remaining count running 130, 71, 12, -47. An empty
     * name still sends one request carrying only the zero byte. command tells the server what to
     * do with the name; the transfer streams use it to create, open and close files.
     */
    public void sendFileNameOrDirName(String strFileNameOrDirName, byte command)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException, IOException {
        
        Charset iso88591 = Charset.forName("ISO-8859-1");
        byte[] strByArray = strFileNameOrDirName.getBytes(iso88591);
        int requiredsendbytes = strByArray.length;
        int offset = 0, sendbytes;
        byte incompleteName;
        do {
            if (requiredsendbytes > MAX_SDCARD_DIR_OR_FILE) {
                sendbytes = MAX_SDCARD_DIR_OR_FILE;
                incompleteName = 1;
            } else {
                sendbytes = requiredsendbytes;
                incompleteName = 0;
            }
            // One byte longer than the part, so the last element stays zero and terminates the
            // name part.
            byte[] byArray = new byte[sendbytes + 1];
            Arrays.fill(byArray, 0, sendbytes, (byte) 0);
            // keep last byte \0
            if (sendbytes > 0) {
                System.arraycopy(strByArray, offset, byArray, 0, sendbytes);
            }
            // After a busy reply offset and the remaining count stay unchanged, so the same part
            // is sent again on the next pass.
            ModbusPDU requestPDU = new SDCardAccessRequestWrapper(command, incompleteName, byArray);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // If a Server Busy Exception occurs, we can ignore it and
                // resend the request later, if no other exception occurs
                if (!isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } else {
                if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
                    throw new ModbusUnexpectedResponseException(confirmationPDU);
                }
                new SDCardAccessConfirmationWrapper(confirmationPDU);
                offset += MAX_SDCARD_DIR_OR_FILE;
                requiredsendbytes -= MAX_SDCARD_DIR_OR_FILE;
                if (requiredsendbytes <= 0) {
                    return;
                }
            }
        } while (true);
    }

    /**
     * Requests name parts with the given command until a confirmation has incompleteName 0,
     * joining their bytes and decoding the whole as ISO-8859-1, the charset used when names are
     * sent. The end-of-read-list exception is tested before the busy test and returns null; it
     * ends the call on any pass, dropping parts already received. Other exceptions are thrown
     * unless they are busy replies, which resend.
     */
    public SDCardFileObject receiveFileNameOrDirName(byte command)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException, IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        SDCardFileObject fileObject = new SDCardFileObject();
        do {
            ModbusPDU requestPDU = new SDCardAccessRequestWrapper(command, (byte) 0, null);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                if (isEndOfSdcardReadListException(confirmationPDU)) {
                    return null;
                }
                // If a Server Busy Exception occurs, we can ignore it and
                // resend the request later, if no other exception occurs
                if (!isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
                continue;
            }

            if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            SDCardAccessConfirmationWrapper wrapper = new SDCardAccessConfirmationWrapper(confirmationPDU);
            byte incompleteName = wrapper.getIncompleteName();
            byte fileAttrib = wrapper.getFileAttrib();
            // Set only while getFileAttrib still reports null, so once the first part's attribute
            // is stored the later parts do not overwrite it.
            if (fileObject.getFileAttrib() == null) {
                fileObject.setFileAttrib(fileAttrib);
            }            
            byte[] readBytes = wrapper.getReadBytes();
            result.write(readBytes);
            // Parts keep coming for the same command until the server marks the name complete.
            if (incompleteName == 0) {
                break;
            }

        } while (true);
        fileObject.setFileName(result.toString("ISO-8859-1"));
        return fileObject;
    }

    /**
     * Fetches exactly one slice; the loop repeats only after busy replies. A confirmation with
     * numBytes 0 yields an empty array without reading any payload, which TransferInputStream
     * takes as the end of the file.
     */
    public byte[] receiveSliceFileData(byte command)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException, IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        do {
            ModbusPDU requestPDU = new SDCardAccessRequestWrapper(command, (byte) 0, null);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // If a Server Busy Exception occurs, we can ignore it and
                // resend the request later, if no other exception occurs
                if (!isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
                continue;
            }
            if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            SDCardAccessConfirmationWrapper wrapper = new SDCardAccessConfirmationWrapper(confirmationPDU);
            int numBytes = wrapper.getNumBytes();
            byte[] readBytes;
            if (numBytes != 0) {
                readBytes = wrapper.getReadBytes();
            }
            else {
                readBytes = new byte[0];
            } 
            result.write(readBytes);
            break;            
        } while (true);
        return result.toByteArray();
    }

    /**
     * Sends bytes as one slice with incompleteName 0, resending after busy replies and throwing on
     * any other exception. TransferOutputStream passes slices of at most MAX_SDCARD_DATA_FILE
     * bytes, plus an empty final one.
     */
    public void writeSliceFileData(byte command, byte[] bytes)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException, IOException {
        
        do {
            ModbusPDU requestPDU = new SDCardAccessRequestWrapper(command, (byte) 0, bytes);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // If a Server Busy Exception occurs, we can ignore it and
                // resend the request later, if no other exception occurs
                if (!isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
                continue;
            }
            if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            new SDCardAccessConfirmationWrapper(confirmationPDU);
            break;            
        } while (true);
    }

    /**
     * Sends the name exactly as sendFileNameOrDirName does, in zero-terminated parts, but returns
     * the read bytes from the confirmation to the last part; the replies to earlier parts are only
     * checked.
     */
    public byte[] readFileStatus(String strFileNameOrDirName, byte command)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException, IOException {
    
        Charset iso88591 = Charset.forName("ISO-8859-1");
        byte[] strByArray = strFileNameOrDirName.getBytes(iso88591);
        int requiredsendbytes = strByArray.length;
        int offset = 0, sendbytes;
        byte incompleteName;
        do {
            if (requiredsendbytes > MAX_SDCARD_DIR_OR_FILE) {
                sendbytes = MAX_SDCARD_DIR_OR_FILE;
                incompleteName = 1;
            } else {
                sendbytes = requiredsendbytes;
                incompleteName = 0;
            }
            byte[] byArray = new byte[sendbytes + 1];
            Arrays.fill(byArray, 0, sendbytes, (byte) 0);
            // keep last byte \0
            if (sendbytes > 0) {
                System.arraycopy(strByArray, offset, byArray, 0, sendbytes);
            }
            ModbusPDU requestPDU = new SDCardAccessRequestWrapper(command, incompleteName, byArray);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // If a Server Busy Exception occurs, we can ignore it and
                // resend the request later, if no other exception occurs
                if (!isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } else {
                if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
                    throw new ModbusUnexpectedResponseException(confirmationPDU);
                }
                SDCardAccessConfirmationWrapper wrapper = new SDCardAccessConfirmationWrapper(confirmationPDU);
                offset += MAX_SDCARD_DIR_OR_FILE;
                requiredsendbytes -= MAX_SDCARD_DIR_OR_FILE;
                if (requiredsendbytes <= 0) {
                    // Only the confirmation of the final part supplies the returned bytes.
                    return wrapper.getReadBytes();
                }
            }
        } while (true);
        
    }
   /**
    * Sends any function code with raw data and returns only the data part of the reply, which must
    * carry the same function code. There is no resend on busy: a busy exception is thrown like any
    * other.
    */
   public byte[] genericTelegram(byte functionCode, byte[] data)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new ModbusPDU(functionCode, data);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        if (confirmationPDU.getFunctionCode() != functionCode) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        return confirmationPDU.getData();
    }

    /**
     * Created on first use by getTransferFactory and then kept, so each helper has one factory
     * whose streams serve all its transfers.
     */
    private TransferFactory tf;

    public TransferFactory getTransferFactory() {
        if (tf == null) {
            tf = new TransferFactory(this);
        }
        return tf;
    }

    /**
     * Bridges the slice-based SD card methods of client to Java streams. A caller creates a worker
     * with createOutputStreamThread or createInputStreamThread, starts the returned thread, then
     * writes to getOutputStream or reads from getInputStream; worker and stream pass slices
     * through the one-slot buffer with set and get, an empty slice marking the end. Both streams
     * share fileName, currentBuffer, pos, stop and transferedBytes, so only one transfer runs at a
     * time.
     */
    public static final class TransferFactory {

        /**
         * Last worker created; createStreamThread refuses a new one while this one is still alive.
         */
        private Thread thread; // storage of linked stream
        private final TransferOutputStream tos;
        private final TransferInputStream tis;

        /**
         * Bytes moved by the worker of the current transfer, reset when a worker is created;
         * TransferInputStream.close compares it with filesize.
         */
        private long transferedBytes;

        protected final ModbusHelper client;

        /**
         * Both streams are created once here and reused by every transfer of this factory.
         */
        public TransferFactory(ModbusHelper client) {
            this.client = client;
            buffer = null;
            tos = new TransferOutputStream();
            tis = new TransferInputStream();
        }

        public TransferOutputStream getOutputStream() {
            return tos;
        }

        public TransferInputStream getInputStream() {
            return tis;
        }
        // empty array stops the thread

        private byte[] buffer;

        /**
         * Single-slot handoff between the stream and its worker thread: set blocks while a slice
         * is still pending, so at most one slice is queued besides the one being filled. An
         * interrupt is only logged and the wait continues. A stopped transfer leaves no thread to
         * take a pending slice, so set then fails instead of waiting.
         */
        public synchronized void set(byte[] buffer) throws IOException {
            while (this.buffer != null) {
                if (stop) {
                    throw new IOException("Transfer stopped.");
                }
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(ModbusHelper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Wakes a get waiting for a slice.
            this.buffer = buffer;
            notifyAll();
        }

        /**
         * Blocks until a slice is present, then empties the slot and wakes a blocked set. An empty
         * array is the end-of-data marker in both directions. A stopped transfer brings no further
         * slice, so get then fails instead of waiting.
         */
        public synchronized byte[] get() throws IOException {
            while (this.buffer == null) {
                if (stop) {
                    throw new IOException("Transfer stopped.");
                }
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(ModbusHelper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            byte[] buffer = this.buffer;
            this.buffer = null;
            // Wakes a set waiting for the slot to empty.
            notifyAll();
            return buffer;
        }
        /**
         * Normalized by SDCardUtilities from the path given at worker creation and sent by the
         * worker with each file command.
         */
        private String fileName; // normalized file name
        // data slice currently being written or read
        private byte[] currentBuffer;
        // write to currentbuffer at position pos
        private int pos;
        // aborts the transfer
        private volatile boolean stop;

        /**
         * After this, set and get throw as soon as they find the slot in the state they would wait
         * on, and the streams' write and read throw on their next call.
         */
        public synchronized void stopTransfer() {
            stop = true;
            // wakes a stream or worker waiting in set or get
            notifyAll();
        }

        /**
         * Returns null while an earlier worker is still alive. Otherwise it builds, but does not
         * start, a thread running the chosen stream's run, and clears the byte counter, the slot
         * and stop for the new transfer; the caller must start the thread before using the stream.
         */
        private Thread createStreamThread(boolean isOutput, String filePath) {
            fileName = SDCardUtilities.normalizeFileName(filePath);
            if (thread != null && thread.isAlive()) {
                return null;
            } // already working
            thread = new Thread(isOutput ? tos : tis); // isInput: tis.run()
            transferedBytes = 0;
            buffer = null;
            stop = false;
            return thread;
        }

        public synchronized Thread createOutputStreamThread(String filePath) {
            return createStreamThread(true, filePath);
        }

        /**
         * filesize is stored before the worker exists, so TransferInputStream.close can compare it
         * with the bytes received.
         */
        public synchronized Thread createInputStreamThread(String filePath, long filesize) {
            tis.filesize = filesize;
            return createStreamThread(false, filePath);
        }

        /**
         * Collects written bytes into MAX_SDCARD_DATA_FILE-byte slices for the worker. Example:
         * writing 130 bytes hands over two full 60-byte slices from write, then flush passes a
         * 10-byte copy and close adds the empty end slice.
         */
        public final class TransferOutputStream extends OutputStream implements Runnable {

            @Override
            public void run() {

                try {
                    client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.CREATE_FILE);
                    byte[] data;
                    do {
                        data = get();
                        client.writeSliceFileData((byte) SDCardFunction.WRITE_FILE, data);
                        // Counted only after the server accepted the slice.
                        transferedBytes += data.length;
                    } while (data.length > 0);
                    client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.CLOSE_FILE);
                } catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException | IOException ex) {
                    Logger.getLogger(ModbusHelper.class.getName()).log(Level.SEVERE, null, ex);
                    // Exception occurred, no transfer; abort
                    stopTransfer();
                }
            }

            @Override
            public synchronized void write(int b) throws IOException {
                // Drops the partial slice so nothing from the aborted transfer is handed over
                // later.
                if (stop) {
                    currentBuffer = null;
                    throw new IOException("Error while writing data.");
                }
                // prepare new filled slice of data if empty
                if (currentBuffer == null) {
                    pos = 0;
                    currentBuffer = new byte[MAX_SDCARD_DATA_FILE];
                }
                currentBuffer[pos++] = (byte) b;
                // hand a full slice over to the transfer thread
                if (pos == currentBuffer.length) {
                    set(currentBuffer);
                    // A fresh array is made for the next slice, since the handed-over one now
                    // belongs to the worker.
                    currentBuffer = null;
                }
            }

            @Override
            public void flush() throws IOException {
                if (currentBuffer != null) {
                    // The slice is trimmed to the pos bytes written so far before it is handed
                    // over.
                    currentBuffer = Arrays.copyOf(currentBuffer, pos);
                    set(currentBuffer);
                    currentBuffer = null;
                }
            }

            @Override
            public void close() throws IOException {
                // The empty slice after the flushed remainder tells the worker to finish and close
                // the file; close returns once the slot has taken it, not when the worker is done.
                flush();
                set(new byte[0]);
                // stop transfer
            }
        }

        /**
         * Hands out bytes of slices fetched by the worker; the worker can run one slice ahead,
         * since set lets it fill the slot while the reader is still using the current slice.
         */
        public final class TransferInputStream extends InputStream implements Runnable {

            /**
             * Set by createInputStreamThread; close requires transferedBytes to equal it.
             */
            private long filesize; // transfer constraint to source filesize if opened by createInputStream

            @Override
            public void run() {
                try {
                    // open the file for reading
                    client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.OPEN_FILE);
                    byte[] data;
                    // fetch all data in slices
                    do {
                        data = client.receiveSliceFileData((byte) SDCardFunction.READ_FILE);
                        set(data);
                        transferedBytes += data.length;
                    } while (!stop && data.length > 0); // break if empty last record detected
                    client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.CLOSE_FILE);
                } catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException | IOException ex) {
                    Logger.getLogger(ModbusHelper.class.getName()).log(Level.SEVERE, null, ex);
                    // Exception occurred, no transfer; abort
                    stopTransfer();
                }

            }

            @Override
            public synchronized int read() throws IOException {
                if (stop) {
                    currentBuffer = null;
                    throw new IOException("Error while reading data.");
                }
                if (currentBuffer == null) {
                    pos = 0;
                    currentBuffer = get();
                }
                if (currentBuffer.length > 0) {
                    int b = Byte.toUnsignedInt(currentBuffer[pos++]);
                    // Releasing an exhausted slice makes the next call fetch a new one.
                    if (pos == currentBuffer.length) {
                        currentBuffer = null;
                    }
                    return b;
                } else {
                    return -1;
                }
            }

            @Override
            public int available() throws IOException {
                if (currentBuffer == null) {
                    return 0;
                } else {
                    return currentBuffer.length - pos;
                }
            }

            @Override
            public void close() throws IOException {
                currentBuffer = null;
                // Empties the slot, so a worker waiting in set can go on, see the stop and close
                // the file.
                synchronized (TransferFactory.this) {
                    buffer = null;
                    stopTransfer();
                }
                // transferedBytes counts what the worker fetched, not what read returned, so bytes
                // left unread do not fail this check.
                if (transferedBytes != filesize) {
                    throw new IOException("Destination filesize other than source filesize.");
                }
            }
        }

    }
}
