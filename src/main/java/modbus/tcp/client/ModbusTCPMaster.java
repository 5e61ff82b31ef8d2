/*
 * Runs a Modbus TCP client exchange over one socket. connect opens the socket from the stored host
 * and port. handshaking wraps a PDU in an MBAP header with a fresh transaction identifier and the
 * current unit ID, sends it after an optional delay, and waits for a reply with a socket read
 * timeout. On a timeout it resends, up to the configured retry count. A reply is accepted when its
 * transaction identifier matches a pending transaction, its header checks pass, and its function
 * code equals the request's or marks an exception response. The pending list and the socket are
 * not guarded here, so concurrent exchanges need outside locking, as the helper provides.
 */
package modbus.tcp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;
import modbus.NegativeConfirmationException;
import modbus.tcp.MBAPHeader;
import modbus.tcp.ModbusTCPADU;

public class ModbusTCPMaster
{
    /**
     * Null until connect runs; the streams are taken from it only once it reports connected, so
     * they stay null after a failed connect.
     */
    private Socket m_clientSocket = null;
    private InputStream m_input = null;
    private OutputStream m_output = null;
    private String m_hostAddress = "localhost";
    private int m_intPortNumber = 502;
    
    @Override
    public String toString()
    {
        // Before connect there is no socket, and an unconnected one has no address yet
        return m_clientSocket == null ? m_hostAddress : String.valueOf(m_clientSocket.getInetAddress());
    }
    
    public String getHostAddress()
    {
        return m_hostAddress;
    }

    public void setHostAddress(String strHostAddress)
    {
        m_hostAddress = strHostAddress;
    }

    public int getPortNumber()
    {
        return m_intPortNumber;
    }

    public void setPortNumber(int intPortNumber)
    {
        m_intPortNumber = intPortNumber;
    }

    public void connect() throws UnknownHostException, IOException
    {
        // A fresh socket is made on every call.
        m_clientSocket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(m_hostAddress, m_intPortNumber);
        // Uses no connect timeout, so this blocks until the connection succeeds or the platform
        // gives up; m_intTimeout applies only to reads.
        m_clientSocket.connect(socketAddress);
        if(m_clientSocket.isConnected())
        {                    
            m_input = m_clientSocket.getInputStream();
            m_output = m_clientSocket.getOutputStream();
            Logger.getLogger(ModbusTCPMaster.class.getName()).info("Cliente conectado ao servidor."); 
        }
    }
    
    public boolean isConnected()
    {
        try
        {
            // A socket that was never created counts as not connected through the caught
            // NullPointerException, and so does one whose connect failed.
            return (m_clientSocket.isConnected() && !m_clientSocket.isClosed());
        }
        catch (NullPointerException ex)
        {
            return false;
        }
    }

    public void close()
    {
        Logger.getLogger(getClass().getName()).info("Shutting down client...");
        try
        {
            // The streams are closed before the socket; any of them may still be null if connect
            // did not reach it.
            if(m_input != null)
                m_input.close();
            if(m_output != null)
                m_output.close();
            if(m_clientSocket != null)
                m_clientSocket.close();
        }
        catch (IOException ex)
        {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    
    
    
    
    
    
    
    
    
    
    /**
     * Transactions awaiting a reply: added by buildRequest, removed after a final timeout, on a
     * matching reply, and in handshaking's finally block.
     */
    private ArrayList<ModbusTCPTransaction> m_pendingTransactions = new ArrayList<ModbusTCPTransaction>();

    private static final int NUMBER_MAX_OF_TRANSACTION = 1;

    /**
     * Read timeout in milliseconds handed to setSoTimeout, 60 s by default; Java treats 0 as
     * waiting forever.
     */
    private int m_intTimeout = 60000;
    /**
     * Resends allowed after a timeout: 0 means one send only, 2 means up to three sends.
     */
    private int m_intMaximumRetries = 0;
    /**
     * Pauses in milliseconds before each send and before each read; 0 or less skips them.
     */
    private int m_intTransmissionDelay = 0;
    private int m_intResponseDelay = 0;
    /**
     * Stored as a byte; getCurrentUnitID reads it back unsigned, 0 - 255.
     */
    private byte m_byCurrentUnitID = (byte) 0xFF;

    public int getTimeout()
    {
        return m_intTimeout;
    }

    public void setTimeout(int intTimeout)
    {
        m_intTimeout = intTimeout;
    }

    public int getMaximumRetries()
    {
        return m_intMaximumRetries;
    }

    public void setMaximumRetries( int intRetries)
    {
        m_intMaximumRetries = intRetries;
    }

    public int getTransmissionDelay()
    {
        return m_intTransmissionDelay;
    }

    public void setTransmissionDelay( int intTransmissionDelay)
    {
        m_intTransmissionDelay = intTransmissionDelay;
    }

    public int getResponseDelay()
    {
        return m_intResponseDelay;
    }

    public void setResponseDelay(int intResponseDelay)
    {
        m_intResponseDelay = intResponseDelay;
    }

    public int getCurrentUnitID()
    {
        return m_byCurrentUnitID & 0xFF;
    }

    public void setCurrentUnitID(int intUnitID) throws IllegalArgumentException
    {
        // Checked before the narrowing cast, which would otherwise silently turn 256 into 0.
        if ((intUnitID < 0x00) || (intUnitID > 0xFF)) throw new IllegalArgumentException("Unit ID must be 0 - 255");
        m_byCurrentUnitID = (byte) intUnitID;
    }

    private ModbusTCPRequestADU buildRequest(ModbusPDU requestPDU) throws NegativeConfirmationException
    {
        // Registering the transaction first gives the frame its identifier, which the reply must
        // echo to be accepted.
        ModbusTCPTransaction transaction = instantiateTransaction();

        if (transaction.isAvailable())
        {
            // The length field counts the unit ID plus the PDU, e.g. a five-byte PDU gives 6.
            MBAPHeader header = new MBAPHeader(
                transaction.getTransactionIdentifier(), 
                MBAPHeader.MODBUS_PROTOCOL_IDENTIFIER, 
                MBAPHeader.calcLength(requestPDU.getBytes()), 
                m_byCurrentUnitID);

            ModbusTCPRequestADU requestADU = new ModbusTCPRequestADU(header, requestPDU);
            transaction.setRequest(requestADU);
            return requestADU;
        }
        else
            throw new NegativeConfirmationException("[No Transaction available]");
    }

    private ModbusTCPTransaction instantiateTransaction()
    {
        ModbusTCPTransaction transaction = new ModbusTCPTransaction(true);
        m_pendingTransactions.add(transaction);
        return transaction;
    }

    private void releaseTransaction(ModbusTCPTransaction transaction)
    {
        m_pendingTransactions.remove(transaction);
    }

    private ModbusTCPTransaction findOutPendingTransaction(ModbusTCPADU adu)
    {
        for (ModbusTCPTransaction transaction : m_pendingTransactions)
        {
            if (transaction.checkIdentifier(adu)) return transaction;
        }
        return null;
    }
    
    private ModbusTCPConfirmationADU MODBUSClientActivity(ModbusTCPRequestADU requestADU) throws NegativeConfirmationException
    {
        // Starts at -1 because it is incremented at the top of each pass, so the first send counts
        // as zero retries.
        int intRetries = -1;

        byte[] confirmation;
        
        for (;;)
        {
            intRetries++;

            // Transmission Delay
            transmissionDelay();

            // Send Request
            try
            {
                // Each resend reuses the same frame and transaction identifier.
                sendRequest(requestADU.getBytes());
            }
            catch (IOException ex)
            {
                // Send and read I/O errors end the exchange at once without retrying; only a
                // timeout or end of stream leads to a resend.
                throw new NegativeConfirmationException("Send Not OK");
            }

            // Response Delay
            responseDelay();

            // Read Response with a Timeout
            confirmation = null;
            try
            {
                confirmation = receiveResponse(m_intTimeout);
            }
            catch (IOException ex)
            {
                throw new NegativeConfirmationException("Read Not OK");
            }

            // Process Response
            if (confirmation != null)
            {
                break;
            }
            else
            {
                ModbusTCPTransaction pendingTransaction = findOutPendingTransaction(requestADU);

                // Example: with 1 allowed retry, the first timeout leaves intRetries at 0 and
                // resends, and the second reaches 1 and fails with Timeout.
                if (intRetries >= m_intMaximumRetries)
                {
                    releaseTransaction(pendingTransaction);
                    throw new NegativeConfirmationException("Timeout");
                }
            }
        }
        
        // Built from the bytes up to the length that the MBAP header announces.
        ModbusTCPConfirmationADU confirmationADU = new ModbusTCPConfirmationADU(confirmation);

        // Only one reply is read per exchange; a reply that fails the checks is not followed by
        // another read.
        if (processConfirmation(confirmationADU))
        {
            return confirmationADU;
        }
        else
        {
            throw new NegativeConfirmationException("Confirmation error");
        }
    }

    private void sendRequest(byte[] request) throws IOException
    {
        m_output.write(request);
    }

    private byte[] receiveResponse(int intTimeout) throws IOException
    {
        // Larger than MAX_ADU_SIZE (260), so any valid frame fits; a longer announced length is
        // cut to 2042 bytes after the first six.
        byte[] buffer = new byte[2048];
        int intBytesRead = -1;

        // The timeout applies to each blocking read inside readNBytes, not to the reply as a
        // whole, so a slow trickle can wait longer in total.
        m_clientSocket.setSoTimeout(intTimeout);

        try
        {
            // Reads up to the length field, then as many bytes as it announces (at most the
            // buffer), so a reply split over several segments is read whole.
            intBytesRead = m_input.readNBytes(buffer, 0, 6);
            // Example: length bytes 0x00 0x06 make it read six more bytes, the unit ID and a
            // five-byte PDU, for 12 in total; a header cut short by end of stream is returned as
            // read.
            if (intBytesRead == 6)
                intBytesRead += m_input.readNBytes(buffer, 6, Math.min((buffer[4] & 0xFF) << 8 | buffer[5] & 0xFF, buffer.length - 6));
        }
        catch (SocketTimeoutException timeout)
        {
            // Bytes already read before the timeout are dropped with it.
            return null;
        }

        if (intBytesRead > 0)
        {
            return Arrays.copyOf(buffer, intBytesRead);
        }
        else
        {
            // End of stream (nothing read) also returns null and is handled like a timeout.
            return null;
        }
    }

    private boolean processConfirmation(ModbusTCPConfirmationADU confirmationADU)
    {
        // Matched by transaction identifier only, among the still-pending transactions.
        ModbusTCPTransaction transaction = findOutPendingTransaction(confirmationADU);

        if (transaction != null)
        {
            // Released before any further check, so a reply with a bad header or function code
            // still clears its transaction.
            releaseTransaction(transaction);

            transaction.setConfirmation(confirmationADU);

            if(confirmationADU.parseMBAPHeader())
            {
                ModbusPDU confirmationPDU = confirmationADU.getPDU();

                // A normal reply echoes the request's function code; a Modbus exception response
                // carries that code with its high bit set, so it needs the separate test below.
                if (confirmationPDU.getFunctionCode() == transaction.getRequest().getPDU().getFunctionCode())
                {
                    return true;
                }
                else if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU))
                {
                    return true;
                }
                else    
                {
                    return false;
                }
            }
            else // error in header
            {
                return false;
            }
        }
        else // no expected confirmation
        {
            return false;
        }
    }

    private void transmissionDelay()
    {
        if (m_intTransmissionDelay > 0)
        {
            try
            {
                Logger.getLogger(getClass().getName()).log(Level.INFO, "Transmission delay: {0} ms", m_intTransmissionDelay);
                // Runs before every send, resends included.
                Thread.sleep(m_intTransmissionDelay);
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Interrupted Exception: {0}", ex.getMessage());
                // keeps the interrupt for the caller
                Thread.currentThread().interrupt();
            }
        }
    }

    private void responseDelay()
    {
        if (m_intResponseDelay > 0)
        {
            try
            {
                Logger.getLogger(getClass().getName()).log(Level.INFO, "Response delay: {0} ms", m_intResponseDelay);
                // Waits after the send and before the read timeout starts.
                Thread.sleep(m_intResponseDelay);
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Interrupted Exception: {0}", ex.getMessage());
                // keeps the interrupt for the caller
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Builds, sends and accepts one request; every failure surfaces as
     * NegativeConfirmationException.
     */
    public ModbusTCPConfirmationADU handshaking(ModbusPDU requestPDU)
                throws NegativeConfirmationException
    // Throws exception if remote communication is erroneous...
    // Throws exception in case of Modbus local activity error response...
    {
        // Build the request
        ModbusTCPRequestADU requestADU = buildRequest(requestPDU);    

        // Open communication; however it ends, the request's transaction is no longer pending
        try
        {
            return MODBUSClientActivity(requestADU);
        }
        finally
        {
            // Runs on success and on every exception; if the transaction was already removed, the
            // lookup yields null and removing null from the list changes nothing.
            releaseTransaction(findOutPendingTransaction(requestADU));
        }
    }
    
}
