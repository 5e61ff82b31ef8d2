/*
 * Reads a received read-device-identification PDU by fixed offsets: the MEI type at byte 1, then
 * the read code, conformity level, more-follows flag, next object id and object count at bytes 2
 * to 6. getObjects walks the id/length/value entries that start at byte 7, bounded by both the
 * declared count and the real array length.
 */
package modbus.wrapper;

import java.util.Arrays;

import modbus.ModbusPDU;

import util.UnsignedByte;

public class ReadDeviceIdentificationConfirmationWrapper extends ModbusPDU {
    private final int MEI_TYPE_INDEX = 1;
    private final int READ_DEVICE_ID_CODE_INDEX = 2;
    private final int CONFORMITY_LEVEL_INDEX = 3;
    private final int MORE_FOLLOWS_INDEX = 4;
    private final int NEXT_OBJECT_ID_INDEX = 5;
    private final int NUMBER_OF_OBJECTS_INDEX = 6;

    public ReadDeviceIdentificationConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte getMEIType() {
        return m_pdu[MEI_TYPE_INDEX];
    }

    public byte getReadDeviceIdCode() {
        return m_pdu[READ_DEVICE_ID_CODE_INDEX];
    }

    public byte getConformityLevel() {
        return m_pdu[CONFORMITY_LEVEL_INDEX];
    }

    public byte getMoreFollows() {
        return m_pdu[MORE_FOLLOWS_INDEX];
    }

    public byte getNextObjectId() {
        return m_pdu[NEXT_OBJECT_ID_INDEX];
    }

    public byte getNumberOfObjects() {
        return m_pdu[NUMBER_OF_OBJECTS_INDEX];
    }

    public byte[][] getObjects() {
        byte[][] objects = new byte[getObjectCount()][];

        int intObjectIndex = 0;
        // Each entry is an id, an unsigned length, then that many value bytes; e.g. entry 00 03
        // 'A' 'B' 'C' at index 7 yields "ABC" and moves the index to 12. The id is read but only
        // the values are returned.
        for (int intPduByteIndex=7;intObjectIndex<objects.length;++intObjectIndex) {
            // A truncated entry stops the walk instead of throwing, and the result below is
            // trimmed to the entries read so far.
            if (intPduByteIndex + 2 > m_pdu.length) {
                break;
            }
            byte objectID = m_pdu[intPduByteIndex];
            int intObjectLength = UnsignedByte.toIntValue(m_pdu[intPduByteIndex+1]);

            if (intPduByteIndex + 2 + intObjectLength > m_pdu.length) {
                break;
            }

            byte[] objectValue = Arrays.copyOfRange(m_pdu,intPduByteIndex+2,intPduByteIndex+2+intObjectLength);

            intPduByteIndex += (2+intObjectLength);

            objects[intObjectIndex] = objectValue;
        }

        if (intObjectIndex < objects.length) {
            return Arrays.copyOf(objects, intObjectIndex);
        }

        return objects;
    }

    /**
     * The count byte goes through UnsignedByte.toIntValue before getObjects uses it as an array
     * size.
     */
    public int getObjectCount() {
        return UnsignedByte.toIntValue(getNumberOfObjects());
    }
}
