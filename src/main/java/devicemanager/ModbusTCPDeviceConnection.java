/*
 * Forwards Modbus requests to one unit ID behind a Modbus TCP master, which connections to the
 * same host and port can share. It applies the same exchange-mode gate as the serial connection.
 * It then connects the master on demand and reconnects it when no request has succeeded for longer
 * than timeout. Replies, timeouts and frame errors come back as PDUs; other failures come back as
 * ServerFailureException.
 */
package devicemanager;

import java.util.logging.Level;
import java.util.logging.Logger;

import modbus.Modbus;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;
import modbus.NegativeConfirmationException;
import modbus.tcp.ModbusTCPADU;
import modbus.tcp.client.ModbusTCPMaster;
import modbus.tcp.server.exception.ServerFailureException;

public class ModbusTCPDeviceConnection extends TargetDeviceConnection {

    //Implementa um UserApplicationInterface para acessar um dispositivo remoto via protocolo Modbus TCP

    protected ModbusTCPMaster m_protocol;
    protected int m_intUnitID;
    
    public ModbusTCPDeviceConnection(ModbusTCPMaster protocol, int intUnitID) {
        setName(createName(protocol, intUnitID));
        m_intUnitID = intUnitID;
        m_protocol = protocol;
    }

    public static String createName(ModbusTCPMaster protocol, int intUnitID) {
        // For host plc1, port 502 and unit 1 this gives Ethernet/Modbus-TCP/plc1:502/@1.
        return "Ethernet/Modbus-TCP/"+protocol.getHostAddress()+":"+protocol.getPortNumber()+"/@" + intUnitID;
    }
    
    public ModbusTCPMaster getProtocol() {
        return m_protocol;
    }
    
    @Override
    public void closeTargetDeviceConnection() {
        // Only this reference is dropped; the shared master is neither closed nor disconnected.
        m_protocol = null;
    }
    private boolean m_blnExchangeModeOn = false;
    private long m_lngExchangeTime = 0L;
    private int m_intExchangeModeTimeout = 1000; //ms
    private static final long timeout = 10000; //ms of inactivity before reconnecting
    /**
     * Holds the time of the last successful handshake. It is 0 before any, so the first request on
     * an already connected shared master reconnects it.
     */
    private long lastSuccess = 0;
    
    @Override
    public synchronized ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException {
      
        long lngCurrTime = System.currentTimeMillis();
        // Exchange mode lapses when more than m_intExchangeModeTimeout ms have passed since it was
        // last set.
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
            if(indicationPDU.getFunctionCode() == Modbus.EXCHANGE_MODE_FUNCTION_CODE) {
                m_blnExchangeModeOn = true;
                m_lngExchangeTime = lngCurrTime;
            }
        }
        try {
            ModbusTCPADU confirmationADU = null;
            //Synchronize requests for the same transport protocol
            synchronized(m_protocol) {
                // Setting the unit ID, checking the connection and the handshake all run under the
                // master's lock, so a connection sharing it cannot switch the unit ID or reconnect
                // midway.
                m_protocol.setCurrentUnitID(m_intUnitID);
                
                if(!m_protocol.isConnected()) {
                    m_protocol.connect();
                }
                else {
                    // Example: with timeout at 10000, a request arriving 12000 ms after the last
                    // success closes and reconnects the master before sending.
                    if (System.currentTimeMillis() - lastSuccess > timeout) {
                        System.out.println("Reconexao por tempo inativo:"+ ( System.currentTimeMillis() - lastSuccess));
                        m_protocol.close();
                        m_protocol.connect();
                    }
                }
                boolean retry = false;
                while (true)
                    try {
                        confirmationADU = m_protocol.handshaking(indicationPDU);
                        // Only a reply refreshes lastSuccess; failed handshakes leave the idle
                        // clock running.
                        lastSuccess = System.currentTimeMillis();
                        return confirmationADU.getPDU();

                    } catch(NegativeConfirmationException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        // A switch on a null String throws NullPointerException, so a failure with
                        // no message takes the else branch instead. Because retry stays false,
                        // that branch throws too, and the loop does not repeat.
                        if(null != ex.getMessage())
                        switch (ex.getMessage()) {
                            // A failed send is reported as a server failure, while timeouts and
                            // frame errors become gateway exception responses.
                            case "Send Not OK":
                                throw new ServerFailureException(ex);
                            case "Timeout":
                                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND_EXCEPTION_CODE);
                            case "Frame error":
                                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND_EXCEPTION_CODE);
                            default:
                                throw new ServerFailureException(ex);
                        }
                        else {
                            if (!retry) throw new ServerFailureException(ex);
                        }
                    }
            }
        } catch(Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            throw new ServerFailureException(ex);
        }
    }
}
