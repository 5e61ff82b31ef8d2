/*
 * Adapts ModbusHelper's handshaking step to a ModbusUsbRTUMaster: the request PDU goes to the
 * master, and only the PDU of the confirmation ADU comes back.
 */
package modbus.usb.client;

import modbus.ModbusADU;
import modbus.ModbusHelper;
import modbus.ModbusPDU;
import modbus.NegativeConfirmationException;

public class ModbusUsbHelper
    extends ModbusHelper
{


    /**
     * Public and replaceable; handshaking uses whatever instance the field holds at call time.
     */
    public ModbusUsbRTUMaster protocol;


    public ModbusUsbHelper(ModbusUsbRTUMaster protocol)
    {
        this.protocol = protocol;
    }
    
    /**
     * Process the handshaking and extract the PDU from the confirmation.
     * @param requestPDU The request PDU.
     * @return The confirmation PDU.
     * @throws modbus.NegativeConfirmationException A negative confirmation was received.
     */
    @Override
    protected ModbusPDU handshaking(ModbusPDU requestPDU)
        throws NegativeConfirmationException
    {
        ModbusADU confirmationADU = null;
        // Locking on the shared master makes callers of the same instance take turns, so one
        // request and its reply are never interleaved with another exchange.
        synchronized (protocol)
        {
            confirmationADU = protocol.handshaking(requestPDU);
        }
        return confirmationADU.getPDU();
    }
    

}
