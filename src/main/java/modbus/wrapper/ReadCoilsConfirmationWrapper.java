/*
 * Decodes a read coils confirmation: byte 1 holds the count of data bytes, and each data byte from
 * index 2 carries eight coil states, lowest bit first.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.UnsignedByte;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and pre-parse
 * a read coils confirmation PDU.
 */
public class ReadCoilsConfirmationWrapper
	extends ModbusPDU
{
	
	
	/**
	 * Constructs a ReadCoilsConfirmationWrapper out of a ModbusPDU.
	 * @param pdu The PDU to gather in order to form this wrapper.
	 */
	public ReadCoilsConfirmationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	} // ReadCoilsConfirmationWrapper constructor
	
	
	/**
	 * Returns the byte count.
	 * @return The byte count.
	 */
	public byte getByteCount()
	{
		return m_pdu[1];
	} // getByteCount method
        
        
        public int getCoilCount()
        {
            // Counts whole bytes only: a count of 2 gives 16 even if fewer coils were requested,
            // so the result can include padding bits.
            return UnsignedByte.toIntValue(getByteCount())*8;
        } // getCoilCount method
	
	
	/**
	 * Returns the coil status data.
	 * @return The coil status data.
	 */
	public boolean[] getCoilsValue()
	{
            byte outputsValueBytes[] = Arrays.copyOfRange(m_pdu, 2, m_pdu.length);
            // Capped by the bytes actually present, so a count larger than the data never indexes
            // past the array.
            boolean outputsValue[] = new boolean[
                Math.min(getCoilCount(), outputsValueBytes.length*8)];
            for (int i=0; i<outputsValue.length; i++)
            {
                int intByteCoilIndex = i%8;
                int intByteIndex = i/8;
                byte byteStatus = outputsValueBytes[intByteIndex];
                // Masking keeps the test positive even for bit 7 of a negative byte. Example: data
                // byte 0x05 makes coils 0 and 2 true and the other six false.
                boolean outputValue = (0xFF & (1<<intByteCoilIndex) & byteStatus) > 0;
                outputsValue[i] = outputValue;
            } // for loop
            return outputsValue;
	} // getCoilsValue method
	
	
} // ReadCoilsConfirmationWrapper class
