/*
 * Builds a read/write-multiple-registers request PDU. The convenience constructors turn shorts
 * into two-byte arrays and Register values, then all pass to the byte-array constructor, which
 * lays out the PDU. That layout is the function code, then read start, read quantity, write start,
 * write quantity, a one-byte write byte count, and finally the register values.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;
import modbus.Register;

import util.Util;

public class ReadWriteMultipleRegistersRequestWrapper extends ModbusPDU {

    /**
     * @param readStartingAddress, readStartingAddress is based on a zero origin
     * @param quantityToRead
     * @param writeStartingAddress, writeStartingAddress is based on a zero
     * origin
     * @param writeRegistersValue
     */
    public ReadWriteMultipleRegistersRequestWrapper(short readStartingAddress, short quantityToRead, short writeStartingAddress, short[] writeRegistersValue) {
        // The write quantity is taken from the array length, so it always matches the number of
        // values passed in.
        this(readStartingAddress, quantityToRead, writeStartingAddress, (short) writeRegistersValue.length, Register.convertShortsToRegisters(writeRegistersValue));
    }

    /**
     * @param readStartingAddress, readStartingAddress is based on a zero origin
     * @param quantityToRead
     * @param writeStartingAddress, writeStartingAddress is based on a zero
     * origin
     * @param quantityToWrite
     * @param writeRegistersValue
     */
    public ReadWriteMultipleRegistersRequestWrapper(short readStartingAddress, short quantityToRead, short writeStartingAddress, short quantityToWrite, short[] writeRegistersValue) {
        this(readStartingAddress, quantityToRead, writeStartingAddress, quantityToWrite, Register.convertShortsToRegisters(writeRegistersValue));
    }

    /**
     * @param readStartingAddress, readStartingAddress is based on a zero origin
     * @param quantityToRead
     * @param writeStartingAddress, writeStartingAddress is based on a zero
     * origin
     * @param quantityToWrite
     * @param writeRegistersValue
     */
    public ReadWriteMultipleRegistersRequestWrapper(short readStartingAddress, short quantityToRead, short writeStartingAddress, short quantityToWrite, Register[] writeRegistersValue) {
        this(Util.splitWord(readStartingAddress), Util.splitWord(quantityToRead), Util.splitWord(writeStartingAddress), Util.splitWord(quantityToWrite), writeRegistersValue);
    }

    /**
     * @param byteReadStartingAddress, byteReadStartingAddress is based on a
     * zero origin
     * @param byteQuantityToRead
     * @param byteWriteStartingAddress, byteWriteStartingAddress is based on a
     * zero origin
     * @param byteQuantityToWrite
     * @param writeValue
     */
    public ReadWriteMultipleRegistersRequestWrapper(byte[] byteReadStartingAddress, byte[] byteQuantityToRead, byte[] byteWriteStartingAddress, byte[] byteQuantityToWrite, Register[] writeValue) {
        super(Modbus.READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE);
        // The two-byte write quantity is turned into an int through Register and doubled to get a
        // byte count, so 3 registers need 6 bytes.
        int intWriteByteCount = new Register(byteQuantityToWrite).intValue() * 2;

        // The 10 fixed header bytes are followed by the register data, and the size comes from the
        // quantity, not from writeValue.length.
        m_pdu = new byte[10 + intWriteByteCount];

        m_pdu[0] = Modbus.READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE;
        m_pdu[1] = byteReadStartingAddress[0];
        m_pdu[2] = byteReadStartingAddress[1];
        m_pdu[3] = byteQuantityToRead[0];
        m_pdu[4] = byteQuantityToRead[1];
        m_pdu[5] = byteWriteStartingAddress[0];
        m_pdu[6] = byteWriteStartingAddress[1];
        m_pdu[7] = byteQuantityToWrite[0];
        m_pdu[8] = byteQuantityToWrite[1];
        // The byte count is kept in a single byte, so only its low 8 bits are sent.
        m_pdu[9] = (byte) intWriteByteCount;

        int intRegisterIndex = 0;
        int intPduByteIndex = 10;

        // writeValue must not hold more registers than the stated quantity, or the writes run past
        // the array and throw. If it holds fewer, the remaining data bytes stay zero.
        while (intRegisterIndex < writeValue.length) {
            byte[] registerValue = writeValue[intRegisterIndex].toByteArray();
            m_pdu[intPduByteIndex] = registerValue[0];
            m_pdu[intPduByteIndex + 1] = registerValue[1];

            intRegisterIndex++;
            intPduByteIndex += 2;
        }
    }

}
