/*
 * Forwards Modbus requests to one slave address on a serial RTU master, which several connections
 * on the same port can share. Before forwarding, processService keeps an exchange-mode flag; while
 * it is on, ordinary requests are answered with a server-busy exception instead of reaching the
 * bus. Transport failures come back either as Modbus exception responses or as
 * ServerFailureException.
 */
package devicemanager;

import java.util.logging.Level;
import java.util.logging.Logger;

import modbus.Modbus;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;
import modbus.NegativeConfirmationException;
import modbus.serial.ModbusSerialADU;
import modbus.serial.client.ModbusSerialRTUMaster;
import modbus.tcp.server.exception.ServerFailureException;

public class ModbusSerialRTUDeviceConnection extends TargetDeviceConnection {

    protected ModbusSerialRTUMaster m_protocol;
    protected int m_intAddress;

    public ModbusSerialRTUDeviceConnection(ModbusSerialRTUMaster protocol, int intAddress) {
        setName(createName(protocol, intAddress));

        m_intAddress = intAddress;
        m_protocol = protocol;
    }

    public static final String createName(ModbusSerialRTUMaster protocol, int address) {
        return "Serial/" + protocol.getPortName() +"/Modbus-RTU/@" + address;
    }

    public ModbusSerialRTUMaster getProtocol() {
        return m_protocol;
    }

    public int getAddress() {
        return m_intAddress;
    }

    @Override
    public void closeTargetDeviceConnection() {
        // Only this connection's reference is dropped; the master is not closed, because other
        // connections on the same port may still use it.
        m_protocol = null;
    }
    private boolean m_blnExchangeModeOn = false;
    private long m_lngExchangeTime = 0L;
    private int m_intExchangeModeTimeout = 1000; //ms
    
    @Override
    public synchronized ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException {
        long lngCurrTime = System.currentTimeMillis();
        // The flag lapses once more than m_intExchangeModeTimeout ms have passed since it was last
        // set, and only exchange requests refresh that time. For example, after a mode request at
        // t=0, an ordinary request at t=500 is busy but one at t=1200 goes through.
        if(m_blnExchangeModeOn &&
                (lngCurrTime - m_lngExchangeTime) > m_intExchangeModeTimeout) {
            m_blnExchangeModeOn = false;
            m_lngExchangeTime = 0L;
        }
        // Function code 66 opens an exchange session, 67 closes it
        if(indicationPDU.getFunctionCode() == Modbus.EXCHANGE_FILE_FUNCTION_CODE) {
            m_blnExchangeModeOn = true;
            m_lngExchangeTime = lngCurrTime;
        }
        else if(indicationPDU.getFunctionCode() == Modbus.RUN_MODE_FUNCTION_CODE) {
            m_blnExchangeModeOn = false;
            m_lngExchangeTime = 0L;
        }
        else {
            if(m_blnExchangeModeOn) {
                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.SERVER_BUSY_EXCEPTION_CODE);
            }
            // An exchange-mode request sets the flag but is itself still forwarded below.
            if(indicationPDU.getFunctionCode() == Modbus.EXCHANGE_MODE_FUNCTION_CODE) {
                m_blnExchangeModeOn = true;
                m_lngExchangeTime = lngCurrTime;
            }
        }

        try {
            ModbusSerialADU confirmationADU = null;
            //Synchronize requests for the same transport protocol
            synchronized(m_protocol) {
                // The address is set inside the same lock as the handshake, so another connection
                // sharing this master cannot change it in between.
                m_protocol.setCurrentSlaveAddress(m_intAddress);
                confirmationADU = m_protocol.handshaking(indicationPDU);
            }
            return confirmationADU.getPDU();
        } catch(NegativeConfirmationException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            // Timeouts and frame errors mean the slave gave no usable reply, so the client gets a
            // gateway exception response rather than a failure.
            if("Timeout".equals(ex.getMessage()))
                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND_EXCEPTION_CODE);
            else if("Frame error".equals(ex.getMessage()))
                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND_EXCEPTION_CODE);
            else
                throw new ServerFailureException(ex);
        } catch(Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            throw new ServerFailureException(ex);
        }
    }

}
