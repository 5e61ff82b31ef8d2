/*
 * Reads the MEI type byte at index 1 of an encapsulated interface transport confirmation and tests
 * whether it equals Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE.
 */
package modbus.wrapper;

import modbus.Modbus;
import modbus.ModbusPDU;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and 
 * pre-parse an Encapsulated Interface Transport Confirmation PDU.
 */
public class EncapsulatedInterfaceTransportConfirmationWrapper
	extends ModbusPDU
{
	
	/**
	 * Constructs an EncapsulatedInterfaceTransportConfirmationWrapper out of 
	 * a ModbusPDU.
	 * @param pdu The PDU to gather in order to form this wrapper.
	 */
	public EncapsulatedInterfaceTransportConfirmationWrapper(ModbusPDU pdu)
	{
		// Built from the other PDU's bytes with no validation, so a PDU shorter than two bytes
		// fails only when index 1 is read.
		super(pdu.getBytes());
	} // EncapsulatedInterfaceTransportConfirmationWrapper constructor
	
	
	/**
	 * Returns the MEI type.
	 * @return The MEI type.
	 */
	public byte getMEIType()
	{
		return m_pdu[1];
	} // getMEIType method
        
        
        public boolean isReadDeviceIdentificationConfirmation()
        {
            return isReadDeviceIdentificationConfirmation(this);
        } // isReadDeviceIdentificationConfirmation method
        
        
        /**
         * The static form tests any ModbusPDU without wrapping it; the instance method passes
         * this.
         */
        public static boolean isReadDeviceIdentificationConfirmation(ModbusPDU pdu)
        {
            return pdu.getBytes()[1] == Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE;
        } // isReadDeviceIdentificationConfirmation method
	
	
} // EncapsulatedInterfaceTransportConfirmationWrapper class
