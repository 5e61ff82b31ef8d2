/*
 * Checked exception with no message or cause, so getMessage returns null and the type alone
 * signals the condition.
 */
package modbus.tcp.server.exception;

/**
 * Exception that is thrown if the Modbus TCP to Modbus RTU gateway is unable
 * to route a message.
 * <p>Thrown the Modbus exception code 0x0A.</p>
 */
@SuppressWarnings("serial")
public class GatewayPathUnavailableException
    extends Exception
{


    public GatewayPathUnavailableException()
    {
    } // GatewayPathUnavailableException constructor


} // GatewayPathUnavailableException class
