package modbus.tcp.server.exception;

/**
 * Exception that is thrown when the data is illegal.
 * <p>Thrown when the Modbus exception code 0x03 is located.</p>
 */
@SuppressWarnings("serial")
public class IllegalDataValueException
    extends Exception
{


    /**
     * Constructs a new instance of IllegalDataValueException.
     */
    public IllegalDataValueException()
    {
    } // IllegalDataValueException constructor


} // IllegalDataValueException class
