/*
 * Serves a holding-registers read from a register table. The main constructor checks the quantity
 * and the address range, copies the chosen registers into bytes and passes them to
 * createResponsePDU. That method writes the function code, a byte count and the values. A failed
 * check puts an exception response in place of the PDU; the single-array constructor does no
 * checks.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;
import modbus.Register;

import util.Util;

public class ReadHoldingRegistersResponseWrapper extends ModbusPDU {
    public ReadHoldingRegistersResponseWrapper(short startingAddress, short quantityOfRegisters, Register[] registers) {
        this(Util.splitWord(startingAddress),Util.splitWord(quantityOfRegisters), registers);
    }

    public ReadHoldingRegistersResponseWrapper(byte[] startingAddress, byte[] quantityOfRegisters, Register[] registers) {
        super(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE);

        int intStartingAddress = new Register(startingAddress).intValue();
        int intQuantityOfRegisters = new Register(quantityOfRegisters).intValue();

        // Quantities outside 1 to 125 give an illegal-data-value exception. This check runs first,
        // so a request that fails both checks reports this one.
        if (intQuantityOfRegisters < 1 || intQuantityOfRegisters > 125) {
            m_pdu = new ModbusExceptionResponsePDU(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE, Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE).getBytes();
            return;
        }

        // The range must end within the table; e.g. start 10 with quantity 5 needs at least 15
        // registers.
        if ((intStartingAddress + intQuantityOfRegisters) > registers.length) {
            m_pdu = new ModbusExceptionResponsePDU(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE,Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE).getBytes();
            return;
        }

        Register[] registerValueRegisters = new Register[intQuantityOfRegisters];
        for (int i=0;i<intQuantityOfRegisters;++i) {
            registerValueRegisters[i] = registers[intStartingAddress+i];
        }

        // Each register adds the two bytes from toByteArray, in order, so 125 registers give 250
        // bytes, which still fits the one-byte count.
        int intByteCount = intQuantityOfRegisters * 2;
        byte[] registerValue = new byte[intByteCount];

        for (int i = 0, intRegisterIndex = 0; i < registerValue.length;) {
            byte[] registerBytes = registerValueRegisters[intRegisterIndex].toByteArray();

            registerValue[i] = registerBytes[0];
            registerValue[i+1] = registerBytes[1];

            i += 2;
            ++intRegisterIndex;
        }

        createResponsePDU(registerValue);
    }

    public ReadHoldingRegistersResponseWrapper(byte[] registersValue) {
        super(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE);

        createResponsePDU(registersValue);
    }

    private void createResponsePDU(byte[] registersValue) {
        m_pdu = new byte[2 + registersValue.length];

        m_pdu[0] = Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE;
        m_pdu[1] = (byte) registersValue.length;

        System.arraycopy(registersValue,0,m_pdu,2,registersValue.length);
    }
}
