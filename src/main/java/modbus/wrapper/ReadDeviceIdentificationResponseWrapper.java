/*
 * Builds read-device-identification responses, either from a device's tiered object tables or from
 * a set of objects chosen by the caller. The first constructor merges the tables the conformity
 * level allows, checks the read code and object id, then collects objects in ascending id order
 * until the size limit is reached. Every successful path ends in createResponsePDU, which writes a
 * seven-byte header and the objects as id/length/value entries sorted by id. Rejected requests get
 * an exception response in place of the PDU.
 */
package modbus.wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import modbus.Modbus;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;

public class ReadDeviceIdentificationResponseWrapper extends ModbusPDU {
    public static final byte CONFORMITY_LEVEL_BASIC_IDENTIFICATION_STREAM_ACCESS_ONLY = 0x01;
    public static final byte CONFORMITY_LEVEL_REGULAR_IDENTIFICATION_STREAM_ACCESS_ONLY = 0x02;
    public static final byte CONFORMITY_LEVEL_EXTENDED_IDENTIFICATION_STREAM_ACCESS_ONLY = 0x03;
    public static final byte CONFORMITY_LEVEL_BASIC_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS = (byte) 0x81;
    public static final byte CONFORMITY_LEVEL_REGULAR_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS = (byte) 0x82;
    public static final byte CONFORMITY_LEVEL_EXTENDED_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS = (byte) 0x83;

    public static final byte READ_DIVECE_ID_CODE_BASIC_IDENTIFICATION_STREAM_ACCESS = 0x01;
    public static final byte READ_DIVECE_ID_CODE_REGULAR_IDENTIFICATION_STREAM_ACCESS = 0x02;
    public static final byte READ_DIVECE_ID_CODE_EXTENDED_IDENTIFICATION_STREAM_ACCESS = 0x03;
    public static final byte READ_DIVECE_ID_CODE_SPECIFIC_IDENTIFICATION_OBJECT_INDIVIDUAL_ACCESS = 0x04;

    public static final byte OBJECT_ID_VENDOR_NAME = 0x00;
    public static final byte OBJECT_ID_PRODUCT_CODE = 0x01;
    public static final byte OBJECT_ID_MAJOR_MINOR_REVISION = 0x02;
    public static final byte OBJECT_ID_VENDOR_URL = 0x03;
    public static final byte OBJECT_ID_PRODUCT_NAME = 0x04;
    public static final byte OBJECT_ID_MODEL_NAME = 0x05;
    public static final byte OBJECT_ID_USER_APPLICATION_NAME = 0x06;

    private static final int MAX_OBJECT_LENGTH = 0xF4;

    public ReadDeviceIdentificationResponseWrapper(byte readCode, byte conformityLevel, byte objectID, HashMap<Byte, byte[]> BASIC_DEVICE_IDENTIFICATION_OBJECTS, HashMap<Byte, byte[]> REGULAR_DEVICE_IDENTIFICATION_OBJECTS, HashMap<Byte, byte[]> EXTENDED_DEVICE_IDENTIFICATION_OBJECTS) {
        super(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE);

        HashMap<Byte, byte[]> DEVICE_IDENTIFICATION_OBJECTS = new HashMap<Byte, byte[]>();
        // Cases fall through, so an extended level merges the extended, regular and basic tables,
        // and a regular level merges regular and basic. Basic goes in last, so its entry replaces
        // a higher-tier one with the same id. Any other level leaves the table empty.
        switch (conformityLevel) {
            case CONFORMITY_LEVEL_EXTENDED_IDENTIFICATION_STREAM_ACCESS_ONLY:
            case CONFORMITY_LEVEL_EXTENDED_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS:
                DEVICE_IDENTIFICATION_OBJECTS.putAll(EXTENDED_DEVICE_IDENTIFICATION_OBJECTS);
            case CONFORMITY_LEVEL_REGULAR_IDENTIFICATION_STREAM_ACCESS_ONLY:
            case CONFORMITY_LEVEL_REGULAR_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS:
                DEVICE_IDENTIFICATION_OBJECTS.putAll(REGULAR_DEVICE_IDENTIFICATION_OBJECTS);
            case CONFORMITY_LEVEL_BASIC_IDENTIFICATION_STREAM_ACCESS_ONLY:
            case CONFORMITY_LEVEL_BASIC_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS:
                DEVICE_IDENTIFICATION_OBJECTS.putAll(BASIC_DEVICE_IDENTIFICATION_OBJECTS);
                break;
            default:
        }

        // Read codes outside 1 to 4 give an illegal-data-value exception. The comparison is on
        // signed bytes, so e.g. 0x81 is negative and is rejected too.
        if (readCode < READ_DIVECE_ID_CODE_BASIC_IDENTIFICATION_STREAM_ACCESS || readCode > READ_DIVECE_ID_CODE_SPECIFIC_IDENTIFICATION_OBJECT_INDIVIDUAL_ACCESS) {
            m_pdu = new ModbusExceptionResponsePDU(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE, Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE).getBytes();
            return;
        }

        // An unknown object id restarts a stream read at id 0, but for individual access (code 4)
        // it gives an illegal-data-address exception.
        if (!DEVICE_IDENTIFICATION_OBJECTS.containsKey(objectID)) {
            objectID = 0x00;
            if (readCode == READ_DIVECE_ID_CODE_SPECIFIC_IDENTIFICATION_OBJECT_INDIVIDUAL_ACCESS) {
                m_pdu = new ModbusExceptionResponsePDU(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE, Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE).getBytes();
                return;
            }
        }

        byte moreFollows = 0x00;
        byte nextObjectId = 0x00;
        // Seven header bytes: function code, MEI type, read code, conformity level, more-follows,
        // next object id and object count.
        int intResponseByteCount = 7;

        // The sorted keys set the order for stepping to the next object. Byte compares signed
        // values, so ids 0x80 and above sort before 0x00.
        ArrayList<Byte> deviceIdentificationObjectsKeys = new ArrayList<Byte>(DEVICE_IDENTIFICATION_OBJECTS.keySet());
        Collections.sort(deviceIdentificationObjectsKeys);

        HashMap<Byte, byte[]> returnedObjects = new HashMap<Byte, byte[]>();
        do {
            byte[] objectValue = DEVICE_IDENTIFICATION_OBJECTS.get(objectID);

            int intObjectByteCount = 2 + objectValue.length;
            // When the next entry would pass MAX_PDU_SIZE, the response stops here with
            // more-follows 0xFF and this id as the next one, so a later request can resume from
            // it. E.g. with 7 + 40 bytes used, a 60-byte value costs 62 bytes and is kept only if
            // MAX_PDU_SIZE is at least 109.
            if (intResponseByteCount + intObjectByteCount > MAX_PDU_SIZE) {
                moreFollows = (byte) 0xFF;
                nextObjectId = objectID;
                break;
            }
            returnedObjects.put(objectID, objectValue);

            intResponseByteCount += intObjectByteCount;

            // Stepping continues unless the conformity level has the individual-access bit 0x80
            // set and the read code is 4; in that case only the requested object is returned.
            if ((conformityLevel & (byte) 0x80) == 0 || readCode != READ_DIVECE_ID_CODE_SPECIFIC_IDENTIFICATION_OBJECT_INDIVIDUAL_ACCESS) {
                try {
                    // Past the last key, get throws IndexOutOfBoundsException, which ends the loop
                    // with more-follows still 0.
                    int index = deviceIdentificationObjectsKeys.indexOf(objectID);
                    objectID = deviceIdentificationObjectsKeys.get(index+1);
                }
                catch (IndexOutOfBoundsException ex) {
                    break;
                }
            }
            else {
                break;
            }
        }
        while (true);

        createResponsePDU(readCode, conformityLevel, moreFollows, nextObjectId, returnedObjects, intResponseByteCount);
    }

    /**
     * Builds a response from objects the caller has chosen, sized as 7 bytes plus 2 plus the value
     * length for each object; e.g. values of 3 and 5 bytes give 7 + 5 + 7 = 19.
     */
    public ReadDeviceIdentificationResponseWrapper(byte readCode, byte conformityLevel, byte moreFollows, byte nextObjectId, HashMap<Byte, byte[]> objects) {
        super(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE);

        int intResponseByteCount = 7;
        for (Byte objectID : objects.keySet()) {
            byte[] objectValue = objects.get(objectID);
            intResponseByteCount += 2 + objectValue.length;
        }

        createResponsePDU(readCode, conformityLevel, moreFollows, nextObjectId, objects, intResponseByteCount);
    }

    /**
     * Takes the total byte count from the caller. It must equal 7 plus, for each object, 2 plus
     * the value length; otherwise createResponsePDU leaves trailing zeros or throws
     * ArrayIndexOutOfBoundsException.
     */
    public ReadDeviceIdentificationResponseWrapper(byte readCode, byte conformityLevel, byte moreFollows, byte nextObjectId, HashMap<Byte, byte[]> objects, int intResponseByteCount) {
        super(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE);

        createResponsePDU(readCode, conformityLevel, moreFollows, nextObjectId, objects, intResponseByteCount);
    }

    /**
     * Writes the header, then the objects in ascending signed id order. The array size comes from
     * the caller's count, not from the objects.
     */
    private void createResponsePDU(byte readCode, byte conformityLevel, byte moreFollows, byte nextObjectId, HashMap<Byte, byte[]> objects, int intResponseByteCount) {
        m_pdu = new byte[intResponseByteCount];

        m_pdu[0] = Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE;
        m_pdu[1] = Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE;
        m_pdu[2] = readCode;
        m_pdu[3] = conformityLevel;
        m_pdu[4] = moreFollows;
        m_pdu[5] = nextObjectId;
        m_pdu[6] = (byte) objects.size();

        int intPduByteIndex = 7;
        ArrayList<Byte> objectsKeys = new ArrayList<Byte>(objects.keySet());
        Collections.sort(objectsKeys);
        for (Byte objectID : objectsKeys) {
            byte[] objectValue = objects.get(objectID);

            // A value longer than 0xF4 (244) bytes throws IllegalArgumentException. The message
            // prints the id as unsigned.
            if (objectValue.length > MAX_OBJECT_LENGTH) {
                throw new IllegalArgumentException("Illegal object length: object id " + (0xFF & objectID));
            }

            m_pdu[intPduByteIndex] = objectID;
            m_pdu[intPduByteIndex+1] = (byte) objectValue.length;

            System.arraycopy(objectValue,0,m_pdu,intPduByteIndex+2,objectValue.length);

            int intObjectByteCount = 2 + objectValue.length;
            intPduByteIndex += intObjectByteCount;
        }
    }

}
