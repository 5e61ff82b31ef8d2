/*
 * Gives access to the MEI type byte of an encapsulated interface transport indication.
 */
package modbus.wrapper;

import modbus.ModbusPDU;

/**
 * This class is a wrapper of ModbusPDU. It allows to pre-format and 
 * pre-parse an Encapsulated Interface Transport Indication PDU.
 */
public class EncapsulatedInterfaceTransportIndicationWrapper
	extends ModbusPDU
{

	/**
	 * Index 1, the byte after the first. An array shorter than two bytes makes getMEIType throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private final int MEI_TYPE_INDEX = 1;

	/**
	 * Constructs an EncapsulatedInterfaceTransportIndicationWrapper out of 
	 * a ModbusPDU.
	 * @param pdu The PDU to gather in order to form this wrapper.
	 */
	public EncapsulatedInterfaceTransportIndicationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	} // EncapsulatedInterfaceTransportIndicationWrapper constructor
	
	
	/**
	 * Returns the MEI type.
	 * @return The MEI type.
	 */
	public byte getMEIType()
	{
		return m_pdu[MEI_TYPE_INDEX];
	} // getMEIType method
	
	
} // EncapsulatedInterfaceTransportIndicationWrapper class
