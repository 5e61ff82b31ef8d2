/*
 * Runs a request and returns the Modbus exception code from the confirmation PDU of the
 * ModbusExceptionResponseException it throws. A normal answer fails the test, and any other
 * exception passes through to the caller.
 */
package testsupport;

import static org.junit.Assert.fail;

import modbus.exception.ModbusExceptionResponseException;

public final class ExceptionCode
{
    public interface Request
    {
        void send() throws Exception;
    }

    /**
     * The exception code that the request is answered with; fails when it is answered normally.
     */
    public static int of(Request request) throws Exception
    {
        try
        {
            request.send();
        }
        catch (ModbusExceptionResponseException ex)
        {
            return ex.getConfirmationPDU().getExceptionCode();
        }
        fail("no exception response");
        return 0;
    }
}
