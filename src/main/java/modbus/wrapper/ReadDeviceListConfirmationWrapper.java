/*
 * Parses a received device-list response: two more-follows bytes at offsets 1 and 2, an object
 * count at 3, then objects each stored as a one-byte length and that many bytes. getObjects
 * returns the values in order. If an entry runs past the end of the array, it stops early and
 * trims the result.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.UnsignedByte;

public class ReadDeviceListConfirmationWrapper extends ModbusPDU {
    public ReadDeviceListConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte[] getMoreFollows() {
        return Arrays.copyOfRange(m_pdu,1,3);
    }

    public byte getNumberOfObjects() {
        return m_pdu[3];
    }

    public byte[][] getObjects() {
        byte[][] objects = new byte[UnsignedByte.toIntValue(getNumberOfObjects())][];

        int intObjectIndex = 0;
        for (int intPduByteIndex=4;intObjectIndex<objects.length;) {

            if (intPduByteIndex + 1 > m_pdu.length) {
                break;
            }
            // E.g. bytes 02 'A' 'B' at index 4 give the value "AB" and move the index to 7.
            int intObjectLength = UnsignedByte.toIntValue(m_pdu[intPduByteIndex]);
            if (intPduByteIndex + 1 + intObjectLength > m_pdu.length) {
                break;
            }
            byte[] objectValue = Arrays.copyOfRange(m_pdu,intPduByteIndex+1,intPduByteIndex+1+intObjectLength);
            intPduByteIndex += (1+intObjectLength);

            objects[intObjectIndex] = objectValue;

            ++intObjectIndex;
        }

        if (intObjectIndex < objects.length) {
            return Arrays.copyOf(objects, intObjectIndex);
        }

        return objects;
    }
}
