/*
 * Checked exception that holds only the failure that stopped a request; Exception(Throwable)
 * builds its message from cause.toString(), or leaves it null when the cause is null.
 */
package modbus.tcp.server.exception;

/**
 * Exception that is thrown when the server or a target device failed while
 * processing a request.
 * <p>Thrown the Modbus exception code 0x04.</p>
 */
@SuppressWarnings("serial")
public class ServerFailureException
    extends Exception
{


    /**
     * Constructs a new instance of ServerFailureException.
     * @param cause The failure that stopped the processing.
     */
    public ServerFailureException(Throwable cause)
    {
        super(cause);
    } // ServerFailureException constructor


} // ServerFailureException class
