/*
 * Checked exception that carries only a message. The serial helper's handshaking declares it.
 */
package modbus;

public class NegativeConfirmationException extends Exception
{
    public NegativeConfirmationException(String message)
    {
        super(message);
    }
}
