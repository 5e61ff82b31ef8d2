/*
 * Wraps one PureJavaComm serial port behind the CommDevice contract. Constructors only record the
 * owner name, port name and line settings. Nothing reaches the hardware until openPort resolves
 * the port identifier, opens the port, applies baud rate, data bits, stop bits and parity, obtains
 * both streams, registers this object as event listener and sets the receive timeout. Writes and
 * reads go straight to those streams, so openPort must have set them up before any of them is
 * called. Each setter pushes the new value to the open port first and stores it only if that call
 * does not throw.
 */
package communications.serial;

import communications.CommDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import purejavacomm.CommPortIdentifier;
import purejavacomm.PortInUseException;
import purejavacomm.PureJavaSerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

import util.Util;

/*
 Serial comm device implementation based on the PureJavaComm library.
 */
public class SComm extends CommDevice implements SerialPortEventListener {

    //CONFIGURATION PARAMETERS
    public static String DEFAULT_OWNER_NAME = "unknown";
    //
    private String m_strSerialPortName;
    /**
     * Line settings are kept in the integer form that setSerialPortParams takes, and they are
     * re-sent together whenever any one of them changes.
     */
    private int m_intBaudRate;
    private int m_intTimeout;
    private int m_intDataBits;
    private int m_intStopBits;
    private int m_intParity;
    /**
     * Resolved lazily by getPortIdentifier and cached there; it stays null after a failed lookup,
     * so the next call tries the lookup again.
     */
    private CommPortIdentifier m_portID; // serial port identifier
    private PureJavaSerialPort m_serialPort; // serial port
    private OutputStream m_serialOutputStream; // serial port output stream
    private InputStream m_serialInputStream; // serial port input stream
    protected String m_strOwnerName; //Owner name for serial port

    // CONSTRUCTORS FOR STRINGS <<
    public SComm() {
        this(DEFAULT_OWNER_NAME);
    }

    public SComm(String strPortOwnerName) {
        // Defaults are port COM1, 9600 baud and a timeout of 1000. The chain then adds 8 data
        // bits, 2 stop bits and parity 0.
        this(strPortOwnerName, "COM1", 9600, 1000);
    }

    public SComm(String strPortName, String strBaudRate, String strTimeout) {
        // Baud rate and timeout are parsed as decimal strings, so "9600" becomes 9600. Non-numeric
        // text throws NumberFormatException before any field is set.
        this(strPortName, new Integer(strBaudRate), new Integer(strTimeout));
    }
    // >>

    // CONSTRUCTORS FOR INTS <<
    public SComm(String strPortName, int intBaudRate, int intTimeout) {
        // Uses the shared default owner name.
        this(DEFAULT_OWNER_NAME, strPortName, intBaudRate, intTimeout);
    }

    public SComm(String strPortOwnerName, String strPortName, String strBaudRate, String strTimeout) {
        // Parses the strings the same way as the three-string constructor, but keeps the given
        // owner name.
        this(strPortOwnerName, strPortName, new Integer(strBaudRate), new Integer(strTimeout));
    }
    // >>

    // Constructor arguments might change all config parameters <<
    public SComm(String strPortOwnerName, String strPortName, int intBaudRate, int intTimeout) {
        //Default data bits, stop bits and parity
        this(strPortOwnerName, strPortName, intBaudRate, 8, 2, 0, intTimeout);
    }

    /**
     * Only stores the values and does not check them; they first reach the port when openPort
     * calls setSerialPortParams.
     */
    public SComm(String strPortOwnerName, String strPortName, int intBaudRate, int intDataBits, int intStopBits, int intParity, int intTimeout) {
        m_strOwnerName = strPortOwnerName;
        m_strSerialPortName = strPortName;
        m_intBaudRate = intBaudRate;
        m_intDataBits = intDataBits;
        m_intStopBits = intStopBits;
        m_intParity = intParity;
        m_intTimeout = intTimeout;
    }
    //>>

    // Get a identifier for ports 
    private CommPortIdentifier getPortIdentifier() {
        // Lookup runs only while no identifier is cached, so a successful result is reused by
        // openPort and portExists.
        if (m_portID == null) {
            try {
                m_portID = CommPortIdentifier.getPortIdentifier(m_strSerialPortName);
                if (m_portID == null) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "{0} does not exist!", m_strSerialPortName);
                }
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "{0} does not exist!", m_strSerialPortName);
            }
        }
        return m_portID;
    }

    // Open the communication port
    @Override
    public void openPort() {
        try {
            // The second argument to open is the time in milliseconds to wait for the port to
            // become free. The cast relies on PureJavaComm returning its own serial port class.
            m_serialPort = (PureJavaSerialPort) getPortIdentifier().open(m_strOwnerName, 1);
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Port opened >> {0}", m_strSerialPortName);

            // Setup the port, communications parameters
            m_serialPort.setSerialPortParams(m_intBaudRate, m_intDataBits, m_intStopBits,
                    m_intParity);

            //initialize streams and register the event listener
            initPort();

            try {
                // Makes reads give up after m_intTimeout milliseconds. If the library rejects
                // this, it is only logged and the port stays open.
                m_serialPort.enableReceiveTimeout(m_intTimeout);
            } catch (UnsupportedCommOperationException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            }
        } catch (PortInUseException | UnsupportedCommOperationException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }

    }

    // initialize streams and register the event listener
    private void initPort() {
        // Each step returns early on failure. A missing output stream therefore also leaves the
        // input stream and the listener unset.
        try {
            m_serialOutputStream = m_serialPort.getOutputStream();
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            return;
        }

        try {
            m_serialInputStream = m_serialPort.getInputStream();
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            return;
        }

        // Register this device as listener for serial port events
        try {
            // Registration succeeds even though serialEvent ignores every event, so incoming data
            // is obtained only through the read methods.
            m_serialPort.addEventListener(this);
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Port waiting for data received >> {0}", m_strSerialPortName);
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Fail to create listener >> {0}", m_strSerialPortName);
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    //close the serial port
    @Override
    public void closePort() {
        try {
            // The null check lets closePort run harmlessly before any open. The field keeps the
            // closed port object, so isOpen then depends on its native descriptor.
            if (m_serialPort != null) {
                m_serialPort.close();
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Port closed! >> {0}", m_strSerialPortName);
            }
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Write bytes to the port and flush
    @Override
    public void writeBytes(byte[] bytes, int offset, int len) throws IOException {
        // The same offset and length range is passed to Util.toHexString for the log entry before
        // it is written.
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Sending: {0} >> {1}", new Object[]{Util.toHexString(bytes, offset, len), m_strSerialPortName});
        m_serialOutputStream.write(bytes, offset, len);
        // Flushing sends the bytes to the port now rather than leaving them in a stream buffer.
        m_serialOutputStream.flush();
    }

    @Override
    public int read() throws IOException {
        // Returns the next byte as 0 to 255, or -1, following the InputStream contract.
        return m_serialInputStream.read();
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        // Returns how many bytes were stored into the array, at most its length.
        return m_serialInputStream.read(bytes);
    }

    @Override
    public int read(byte[] bytes, int offset, int len) throws IOException {
        // Fills at most len bytes starting at offset and returns the count stored.
        return m_serialInputStream.read(bytes, offset, len);
    }

    @Override
    public int available() throws IOException {
        // Reports how many bytes the port's input stream can supply without blocking.
        return m_serialInputStream.available();
    }

    // Called from Serial Thread Handler; events are ignored
    @Override
    public void serialEvent(SerialPortEvent evt) {
    }

    // OBTENCION DE VALORES DE CONFIGURACION
    public String getPortName() {
        return m_strSerialPortName;
    }

    public int getBaudRate() {
        return m_intBaudRate;
    }

    public int getDatabits() {
        return m_intDataBits;
    }

    public int getStopbits() {
        return m_intStopBits;
    }

    public int getParity() {
        return m_intParity;
    }

    // ESTABLECIMIENTO DE VALORES DE CONFIGURACION ON THE FLY
    public void setTimeout(int intTimeout) {
        // The port is updated first, and the field changes only if that call succeeds. The stored
        // timeout therefore always matches the last value the port accepted.
        try {
            m_serialPort.enableReceiveTimeout(intTimeout);
            m_intTimeout = intTimeout;
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setBaudRate(int intBaudRate) {
        try {
            // setSerialPortParams needs all four settings at once, so the other three are re-sent
            // from their fields. If 115200 is rejected while the port runs at 9600, m_intBaudRate
            // stays at 9600.
            m_serialPort.setSerialPortParams(intBaudRate,
                    m_intDataBits,
                    m_intStopBits,
                    m_intParity);
            m_intBaudRate = intBaudRate;
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setDataBits(int intDataBits) {
        try {
            // Same pattern as setBaudRate, with only the data bits replaced.
            m_serialPort.setSerialPortParams(m_intBaudRate,
                    intDataBits,
                    m_intStopBits,
                    m_intParity);
            m_intDataBits = intDataBits;
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setStopBits(int intStopBits) {
        try {
            // Same pattern as setBaudRate, with only the stop bits replaced.
            m_serialPort.setSerialPortParams(m_intBaudRate,
                    m_intDataBits,
                    intStopBits,
                    m_intParity);
            m_intStopBits = intStopBits;
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setParity(int intParity) {
        try {
            // Same pattern as setBaudRate, with only the parity replaced.
            m_serialPort.setSerialPortParams(m_intBaudRate,
                    m_intDataBits,
                    m_intStopBits,
                    intParity);
            m_intParity = intParity;
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setRTS(boolean enable) throws Exception {
        // Unlike the setters above, failures here propagate to the caller instead of being logged.
        m_serialPort.setRTS(enable);
    }

    public void setDTR(boolean enable) throws Exception {
        m_serialPort.setDTR(enable);
    }
    // OTROS

    public boolean isOpen() {
        // Before openPort sets m_serialPort this is false. Afterwards the result depends on the
        // port's native descriptor being zero or more.
        return m_serialPort != null && m_serialPort.getNativeFileDescriptor() > -1;
    }

    public boolean portExists() {
        // Short-circuits to false when the identifier cannot be resolved. Otherwise the resolved
        // name must also appear among the serial ports that SerialComm lists.
        return getPortIdentifier() != null && SerialComm.portExists(getPortIdentifier().getName());
    }

}
