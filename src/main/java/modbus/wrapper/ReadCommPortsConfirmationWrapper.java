/*
 * Parses a read comm ports confirmation: two more-follows bytes at 1-2, an object count at 3, then
 * that many objects, each a length byte followed by its value.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.UnsignedByte;

public class ReadCommPortsConfirmationWrapper
    extends ModbusPDU
{
    
    
    public ReadCommPortsConfirmationWrapper(ModbusPDU pdu)
    {
        super(pdu.getBytes());
    } // ReadCommPortsConfirmationWrapper constructor
    
    
    public byte[] getMoreFollows()
    {
        return Arrays.copyOfRange(m_pdu, 1, 3);
    } // getMoreFollows method
    
    
    public byte getNumberOfObjects()
    {
        return m_pdu[3];
    } // getNumberOfObjects method
    
    
    public byte[][] getObjects()
    {
        byte[][] objects = new byte[UnsignedByte.toIntValue(getNumberOfObjects())][];
        for (
            int intPduByteIndex = 4, intObjectIndex = 0; 
            intObjectIndex < objects.length; 
            intObjectIndex++
        )
        {
            // Example: count 2 with bytes 03 x y z 01 w from index 4 gives [x y z] then [w], as
            // the index moves from 4 to 8 to 10.
            int intObjectLength = UnsignedByte.toIntValue(m_pdu[intPduByteIndex]);
            byte[] objectValue = 
                Arrays.copyOfRange(
                    m_pdu, intPduByteIndex+1, intPduByteIndex+1+intObjectLength
                );
            intPduByteIndex += 1+intObjectLength;
            objects[intObjectIndex] = objectValue;
        } // for loop
        return objects;
    } // getObjects method
    
    
} // ReadCommPortsConfirmationWrapper class
