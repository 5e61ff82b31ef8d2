/*
 * Builds a read coils response from a full coil table. The requested quantity is checked, then the
 * requested slice is copied and packed eight coils per byte, lowest bit first, behind the function
 * code and a byte count. A quantity out of range, or a slice past the table's end, produces an
 * exception response PDU instead, so the constructor does not throw for those cases and callers
 * send whatever bytes result.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.Modbus;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;
import modbus.Register;

import util.Util;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * a read coils response PDU.
 */
public class ReadCoilsResponseWrapper
	extends ModbusPDU
{
	
	
	/**
	 * Constructs a ReadCoilsResponseWrapper out of startingAddress, 
         * quantityOfCoils and boolean array of digital objects.
	 * @param startingAddress Address of the first adressable element.
         * @param quantityOfCoils Number of coils (e.g.: relays).
	 * @param digitalInput Value returned.
	 */
	public ReadCoilsResponseWrapper(short startingAddress, 
                                        short quantityOfCoils,
                                        boolean[] digitalInput)
	{
		this(
			Util.splitWord(startingAddress),
                        Util.splitWord(quantityOfCoils),
			digitalInput
		); // ReadCoilsResponseWrapper constructor
	} // ReadCoilsResponseWrapper constructor
	
	
	/**
	 * Constructs a ReadCoilsResponseWrapper out of startingAddress, 
         * quantityOfCoils and boolean array of digital objects.
	 * @param startingAddress Address of the first adressable element.
         * @param quantityOfCoils Number of coils (e.g.: relays).
	 * @param digitalInput Value returned.
	 */
	public ReadCoilsResponseWrapper(byte[] startingAddress, 
                                        byte[] quantityOfCoils,
                                        boolean[] digitalInput)
	{
		super(Modbus.READ_COILS_FUNCTION_CODE);
		// Both two-byte values are turned into ints through Register before the checks.
		int intStartingAddress = (new Register(startingAddress)).intValue();
                int intQuantityOfCoils = (new Register(quantityOfCoils)).intValue();
                // The quantity must lie in 1..2000, so 0 or 2001 gives the illegal data value
                // response. This test runs before the address test, so its code wins when both are
                // wrong.
                if (
                    intQuantityOfCoils < 0x0001
                    || intQuantityOfCoils > 2000
                )
                {
                    m_pdu = (new ModbusExceptionResponsePDU(Modbus.READ_COILS_FUNCTION_CODE, 
                            Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE)).getBytes();
                }
                else
                if (intStartingAddress+intQuantityOfCoils > digitalInput.length)
                {
                    // Any slice ending past the table gives the illegal data address response;
                    // start 10 with quantity 8 needs a table of at least 18 entries.
                    m_pdu = (new ModbusExceptionResponsePDU(Modbus.READ_COILS_FUNCTION_CODE, 
                            Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE)).getBytes();
                }
                else
                {
                    // Index i of this array holds table entry start plus i, so packing below can
                    // work from 0.
                    boolean[] coilStatusBits = new boolean[intQuantityOfCoils];
                    // Copy the requested coil status bits.
                    for (int i=0, intCoilIndex=intStartingAddress; 
                         i<intQuantityOfCoils; 
                         i++, intCoilIndex++)
                    {
                        coilStatusBits[i] = digitalInput[intCoilIndex];
                    } // for loop
                    // Merge coil status bits into bytes.
                    int intByteCount = 
                        (intQuantityOfCoils/8)
                        +((intQuantityOfCoils%8) != 0 ? 1 : 0);
                    // Rounded-up byte count: 10 coils give 10/8 + 1 = 2 bytes, and 16 coils give
                    // exactly 2.
                    byte[] coilStatus = new byte[intByteCount];
                    Arrays.fill(coilStatus, (byte)0x00);
                    for (int i=0; i<intQuantityOfCoils; i++)
                    {
                        int intCoilStatus = coilStatusBits[i] ? 1 : 0;
                        int intByteCoilIndex = i%8;
                        int intByteIndex = i/8;
                        byte byteStatus = coilStatus[intByteIndex];
                        // Coil i goes to bit i%8 of byte i/8. For coils 0..9 with only coil 9 set,
                        // byte 1 becomes 0x02 and byte 0 stays 0x00.
                        byteStatus |= 0xFF & (intCoilStatus<<intByteCoilIndex);
                        coilStatus[intByteIndex] = byteStatus;
                    } // for loop
                    // PDU creation.
                    createResponsePDU(coilStatus);
                }
	} // ReadCoilsResponseWrapper constructor
	
	
	/**
	 * Wraps coil bytes that are already packed, with no range check.
	 */
	public ReadCoilsResponseWrapper(byte[] coilStatus)
	{
		super(Modbus.READ_COILS_FUNCTION_CODE);
                createResponsePDU(coilStatus);
        } // ReadCoilsResponseWrapper constructor
        
        
        private void createResponsePDU(byte[] coilStatus)
        {
            m_pdu = new byte[2+coilStatus.length];
            m_pdu[0] = Modbus.READ_COILS_FUNCTION_CODE;
            // The count is stored in one byte, so only the low eight bits of the length are kept;
            // the checked path reaches at most 250 bytes for 2000 coils.
            m_pdu[1] = (byte) coilStatus.length;
            System.arraycopy(coilStatus, 0, m_pdu, 2, coilStatus.length);
        } // createResponsePDU
	
	
} // ReadCoilsResponseWrapper class
