/*
 * Named byte constants for the Modbus protocol: standard public function codes, standard exception
 * codes, MEI sub-types for encapsulated transport, and device-specific function and exception
 * codes. Callers refer to them as Modbus.NAME; for example, the serial helper compares a
 * confirmation's function code with READ_HOLDING_REGISTERS_FUNCTION_CODE. Values within a group
 * are meant to be compared against single bytes taken from a PDU.
 */
package modbus;

/**
 * Interface fields are implicitly public static final. Every constant here is a byte, so any value
 * of 0x80 or more is stored as a negative number. For example, NOT_ENOUGH_MEMORY_EXCEPTION_CODE
 * (0xff) holds -1 and MOTOR_RUNNING_EXCEPTION_CODE holds -2. Compare them with a byte read from a
 * PDU, not with the int 255 or 254.
 */
public interface Modbus 
{
    // Function Codes
    
    public static final byte READ_COILS_FUNCTION_CODE                           = (byte) 0x01;
    public static final byte READ_DISCRETE_INPUTS_FUNCTION_CODE                 = (byte) 0x02;
    /**
     * The serial helper checks a confirmation's function code against this value after first
     * ruling out an exception response.
     */
    public static final byte READ_HOLDING_REGISTERS_FUNCTION_CODE               = (byte) 0x03;
    public static final byte READ_INPUT_REGISTERS_FUNCTION_CODE                 = (byte) 0x04;
    public static final byte WRITE_SINGLE_COIL_FUNCTION_CODE                    = (byte) 0x05;
    public static final byte WRITE_SINGLE_REGISTER_FUNCTION_CODE                = (byte) 0x06;
    public static final byte READ_EXCEPTION_STATUS_FUNCTION_CODE                = (byte) 0x07;
    public static final byte DIAGNOSTICS_FUNCTION_CODE                          = (byte) 0x08;
    public static final byte GET_COMM_EVENT_COUNTER_FUNCTION_CODE               = (byte) 0x0B;
    public static final byte GET_COMM_EVENT_LOG_FUNCTION_CODE                   = (byte) 0x0C;
    public static final byte WRITE_MULTIPLE_COILS_FUNCTION_CODE                 = (byte) 0x0F;
    public static final byte WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE             = (byte) 0x10;
    public static final byte REPORT_SLAVE_ID_FUNCTION_CODE                      = (byte) 0x11;
    public static final byte READ_FILE_RECORD_FUNCTION_CODE                     = (byte) 0x14;
    public static final byte WRITE_FILE_RECORD_FUNCTION_CODE                    = (byte) 0x15;
    public static final byte MASK_WRITE_REGISTER_FUNCTION_CODE                  = (byte) 0x16;
    public static final byte READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE        = (byte) 0x17;
    public static final byte READ_FIFO_QUEUE_FUNCTION_CODE                      = (byte) 0x18;
    /**
     * The data of this function begins with an MEI type byte, such as the CANOPEN or
     * READ_DEVICE_IDENTIFICATION values below, which selects the sub-service.
     */
    public static final byte ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE     = (byte) 0x2B;
    
    // Exception Codes
    
    public static final byte ILLEGAL_FUNCTION_EXCEPTION_CODE                    = (byte) 0x01;
    /**
     * An exception code travels as the single data byte after a function code with 0x80 set. For
     * example, an illegal-address reply to 0x03 is 0x83 0x02, built by ModbusExceptionResponsePDU.
     */
    public static final byte ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE                = (byte) 0x02;
    public static final byte ILLEGAL_DATA_VALUE_EXCEPTION_CODE                  = (byte) 0x03;
    public static final byte SLAVE_DEVICE_FAILURE_EXCEPTION_CODE                = (byte) 0x04;
    /**
     * SERVER_FAILURE and SLAVE_DEVICE_FAILURE share 0x04, and SERVER_BUSY and SLAVE_DEVICE_BUSY
     * share 0x06. A switch cannot use both names of a pair as case labels, because Java rejects
     * duplicate case constants.
     */
    public static final byte SERVER_FAILURE_EXCEPTION_CODE                      = (byte) 0x04;
    public static final byte ACKNOWLEDGE_EXCEPTION_CODE                         = (byte) 0x05;
    public static final byte SLAVE_DEVICE_BUSY_EXCEPTION_CODE                   = (byte) 0x06;
    public static final byte SERVER_BUSY_EXCEPTION_CODE                         = (byte) 0x06;
    public static final byte MEMORY_PARITY_ERROR_EXCEPTION_CODE                 = (byte) 0x08;
    public static final byte GATEWAY_PATH_UNAVAILABLE_EXCEPTION_CODE            = (byte) 0x0A;
    public static final byte GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND_EXCEPTION_CODE = (byte) 0x0B;
    public static final byte CANOPEN_GENERAL_REFERENCE_MEI_TYPE = (byte) 0x0D; // MEI type, not an exception response code
    /**
     * The device-specific function codes 0x42 to 0x66 and exception codes 0x10 to 0xff declared
     * below share no value with the standard codes above in their group. So a single switch can
     * dispatch on standard and device-specific codes together.
     */
    public static final byte READ_DEVICE_IDENTIFICATION_MEI_TYPE = (byte) 0x0E; // MEI type, not an exception response code
    
    // User Defined Function Codes
    public static final byte EXCHANGE_FILE_FUNCTION_CODE             = (byte) 0x42, // (66d)
                             RUN_MODE_FUNCTION_CODE                  = (byte) 0x43, // (67d)
                             PASSWORD_FUNCTION_CODE                  = (byte) 0x45, // (69d)
                             EXCHANGE_MODE_FUNCTION_CODE             = (byte) 0x47, // (71d)  
                             READWRITEBYTES_FUNCTION_CODE            = (byte) 0x48, // (72d)
                             SDCARDACCESS_FUNCTION_CODE              = (byte) 0x49, // (73d)
                             READ_DEVICE_LIST_FUNCTION_CODE          = (byte) 0x64, // (100d)
                             SUBSCRIBE_CLIENT_FUNCTION_CODE          = (byte) 0x65, // (101d)
                             READ_COMM_PORTS_FUNCTION_CODE           = (byte) 0x66; // (102d)     


    // User Defined Exceptions, in addition to the standard ones above
    public static final byte NOT_IN_PROG_MODE_EXCEPTION_CODE         = (byte) 0x20, // (32d)
                          FILE_CRC_FAILURE_EXCEPTION_CODE         = (byte) 0x30, //(48d)
                          ILLEGAL_PASSWORD                        = (byte) 0x40, // (64d)
                          END_OF_SDCARD_READ_LIST_EXCEPTION_CODE  = (byte) 0x50, // (80d)
                          NOT_ENOUGH_MEMORY_EXCEPTION_CODE        = (byte) 0xff, // (255d)
                          MOTOR_RUNNING_EXCEPTION_CODE            = (byte) 0xfe, // (254d)
                       FLASH_MEMORY_ERROR_EXPECTION_CODE           = (byte) 0x10; // (16d)   
      
}
