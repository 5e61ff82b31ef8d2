/*
 * Runs request/confirmation exchanges over a UComm line. handshaking wraps the PDU in a request
 * ADU, then MODBUSClientActivity holds the device lock for the whole exchange and repeats a cycle:
 * wait the transmission delay, flush stale input, write the request, wait the response delay, and
 * read one reply with the configured timeout. On timeout it resends until the retry limit is used
 * up. The four settings are plain fields read on every attempt, so a change applies to the next
 * exchange. Any I/O failure, and a timeout on the last attempt, reach the caller as
 * NegativeConfirmationException.
 */
package modbus.usb.client;

import communications.usb.UComm;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import modbus.ModbusPDU;
import modbus.NegativeConfirmationException;

public class ModbusUsbRTUMaster {
    
    
    // This attribute specifies the application program interface to the
    // communication line.
    public UComm m_commDevice;

    // This attribute specifies the time-out value for detecting the negative
    // confirmation in milliseconds. Recommended value: 1000 milliseconds
    private int m_intTimeout = 1000;

    // This attribute specifies the maximum number of the message resending at
    // negative confirmation.Recommended value: 0
    private int m_intMaximumRetries = 0;

    // This attribute specifies the silent interval in milliseconds before
    // sending each request.Recommended value: 0
    private int m_intTransmissionDelay = 0;

    // This attribute specifies the interval in milliseconds between sending
    // the request and reading the confirmation.Recommended value: 0
    private int m_intResponseDelay = 0;
    
    
    
    public ModbusUsbRTUMaster (UComm commDevice) {
        m_commDevice = commDevice;
    } // ModbusUsbRTUMaster constructor
    
    
    public int getTimeout()
    {
        return m_intTimeout;
    } // getTimeout method
    
    
    public void setTimeout(int intTimeout)
    {
        m_intTimeout = intTimeout;
    } // setTimeout method
    
    
    public int getMaximumRetries()
    {
        return m_intMaximumRetries;
    } // getMaximumRetries method
    
    
    public void setMaximumRetries(int intMaximumRetries)
    {
        m_intMaximumRetries = intMaximumRetries;
    } // setMaximumRetries method
    
    
    public int getTransmissionDelay()
    {
        return m_intTransmissionDelay;
    } // getTransmissionDelay method
    
    
    public void setTransmissionDelay(int intTransmissionDelay)
    {
        m_intTransmissionDelay = intTransmissionDelay;
    } // setTransmissionDelay method
    
    
    public int getResponseDelay()
    {
        return m_intResponseDelay;
    } // getResponseDelay method
    
    
    public void setResponseDelay(int intResponseDelay)
    {
        m_intResponseDelay = intResponseDelay;
    } // setResponseDelay method
    
    
    
    private ModbusUsbRequestADU buildRequest(ModbusPDU requestPDU)
    {
        return new ModbusUsbRequestADU(requestPDU);
    } // buildRequest method
    
    
    private ModbusUsbConfirmationADU MODBUSClientActivity(ModbusUsbRequestADU requestADU)
            throws NegativeConfirmationException
    {
        ModbusUsbConfirmationADU replyADU = null;
        boolean boolTimedOut = false,
                boolFrameError = false;
        // Starts at -1 so the first pass brings it to 0; the loop condition then allows
        // m_intMaximumRetries further passes.
        int intRetries = -1;
        synchronized (m_commDevice)
        {
            do
            {
                intRetries += 1;
                // Reset on each pass so that a timeout in an earlier attempt does not outlive a
                // later successful read.
                boolTimedOut = false;
                transmissionDelay();
                try
                {
                    sendRequest(requestADU.getBytes());
                } 
                catch (IOException ex)
                {
                    // A write failure ends the exchange at once; it is not retried.
                    throw new NegativeConfirmationException(
                            "Send Not OK");
                } // try/catch block
                responseDelay();
                byte[] reply = null;
                try
                {
                    reply = receiveResponse(m_intTimeout);
                    // A null reply means the read returned no bytes, which counts as a timeout.
                    if (reply == null)
                    {
                        boolTimedOut = true;
                    } 
                    else
                    {
                        replyADU = new ModbusUsbConfirmationADU(reply);
                        boolFrameError = frameError(replyADU);
                    }
                } 
                catch (IOException ex)
                {
                    throw new NegativeConfirmationException(
                            "Read Not OK");
                } // try/catch block
            } 
            // Repeats only after a timeout or frame error while attempts remain, and frameError
            // always returns false, so only timeouts cause a resend. With a maximum of 1 and two
            // silent reads, passes run with intRetries 0 and 1, then the loop ends and Timeout is
            // thrown.
            while (
                (boolTimedOut && intRetries < m_intMaximumRetries)
                || (boolFrameError && intRetries < m_intMaximumRetries)
            ); // do loop
            // Reached after the last allowed attempt. A failure still standing becomes an
            // exception, so a null replyADU is never returned.
            if (boolTimedOut)
            {
                throw new NegativeConfirmationException("Timeout");
            } 
            else
            if (boolFrameError)
            {
                throw new NegativeConfirmationException("Frame error");
            } // if block
        }
        return replyADU;
    } // MODBUSClientActivity method
    
    
    private void sendRequest(byte[] request) throws IOException
    {
        // Leftover bytes from an earlier exchange are discarded first, so they cannot be read as
        // the reply to this request.
        clearInput();
        m_commDevice.writeBytes(request, 0, request.length);
    } // sendRequest method
    
    
    
    private byte[] receiveResponse(int intTimeout) throws IOException
    {
        // The reply is whatever a single read call places in this 2048-byte buffer, trimmed to the
        // count that read reports.
        byte[] buffer = new byte[2048];
        m_commDevice.setTimeout(intTimeout);
        int intBytesRead = m_commDevice.read(buffer);
        if (intBytesRead > 0)
        {
            return Arrays.copyOf(buffer, intBytesRead);
        } 
        else
        {
            return null;
        } // if/else block
    } // receiveResponse method
    
    
    
    /**
     * Runs before every send, resends included. An interruption is logged and the exchange goes on
     * without the full pause.
     */
    private void transmissionDelay()
    {
        if (m_intTransmissionDelay > 0)
        {
            try
            {
                Logger.getLogger(getClass().getName()).info(
                        "Transmission delay: " + m_intTransmissionDelay + " ms");
                Thread.sleep(m_intTransmissionDelay); // Thread goes sleeping for n ms
            } 
            catch (InterruptedException ex)
            {
                Logger.getLogger(getClass().getName()).warning(
                        "Interrupted Exception: " + ex.getMessage());
            } // try/catch block
        } // if block
    } // transmissionDelay method
    
    
    /**
     * Runs between the write and the read. An interruption is logged and the read follows at once.
     */
    private void responseDelay()
    {
        if (m_intResponseDelay > 0)
        {
            try
            {
                Logger.getLogger(getClass().getName()).info(
                        "Response delay: " + m_intResponseDelay + " ms");
                Thread.sleep(m_intResponseDelay); // Thread goes sleeping for n ms
            } 
            catch (InterruptedException ex)
            {
                Logger.getLogger(getClass().getName()).warning(
                        "Interrupted Exception: " + ex.getMessage());
            } // try/catch block
        } // if block
    } // responseDelay method
    
    
    // No frame check is performed: every received reply is accepted.
    private boolean frameError(ModbusUsbConfirmationADU replyADU)
    {
        return false;
    } // boolean frameError method
    
    
    /**
     * Reads exactly the count available() reports at that moment; bytes that arrive later are not
     * discarded.
     */
    private void clearInput() throws IOException
    {
        if (this.m_commDevice.available() > 0)
        {
            int len = m_commDevice.available();
            byte[] buf = new byte[len];
            m_commDevice.read(buf,0,len);
        }
    } // clearInput method
    
    
    /**
     * Builds the request ADU and runs the exchange. The returned confirmation is never null,
     * because every failure path throws.
     */
    public ModbusUsbConfirmationADU handshaking(ModbusPDU requestPDU)
            throws NegativeConfirmationException
    {
        ModbusUsbRequestADU requestADU = buildRequest(requestPDU); // Builds a request ADU
        return MODBUSClientActivity(requestADU); // Handshaking
    } // handshaking method
  
    
}
