/*
 * Checked exception that carries only a caller-supplied message, so callers must catch or declare
 * it.
 */
package modbus.tcp.server.exception;

/**
 * Exception that is thrown if there was an error with the MBAP during receiving a request.
 */
@SuppressWarnings("serial")
public class ErrorOnMBAPException
    extends Exception
{


    /**
     * Constructs a new instance of ErrorOnMBAPException.
     * @param message Message to include in the exception.
     */
    public ErrorOnMBAPException(String message)
    {
        // The message goes unchanged to Exception, so getMessage returns it.
        super(message);
    } // ErrorOnMBAPException constructor


} // ErrorOnMBAPException class
