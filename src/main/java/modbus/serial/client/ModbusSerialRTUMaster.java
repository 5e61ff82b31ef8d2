/*
 * Runs Modbus RTU master transactions over a serial device. handshaking wraps a PDU in a request
 * ADU for the current slave, and MODBUSClientActivity sends it, then gathers reply bytes until
 * they parse into a confirmation ADU from that slave with a matching CRC. While the authenticated
 * flag is set, outgoing frames are encrypted and incoming bytes are decrypted with the configured
 * cipher and key, so setCipher and setCipherKey must be called before the flag is turned on. Every
 * transaction reads the timeout, retry and delay settings, and all port traffic is serialized by
 * locking the shared serial device.
 */
package modbus.serial.client;

import communications.serial.SComm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import modbus.ModbusPDU;
import modbus.NegativeConfirmationException;
import modbus.serial.ModbusSerialADU;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

import util.Util;

public class ModbusSerialRTUMaster {

    /**
     * When true, every outgoing frame is encrypted, and replies are parsed only once they fill
     * whole 16-byte blocks and have been decrypted.
     */
    private boolean authenticated = false;
    private BufferedBlockCipher cipher;
    private KeyParameter cipherKey;
    protected SComm m_commDevice;
    /**
     * Read timeout in milliseconds. It stays 0 until setTimeout is called, and each attempt uses
     * it as the budget for all of its reads.
     */
    private int m_intTimeout;

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public BufferedBlockCipher getCipher() {
        return cipher;
    }

    public void setCipher(BufferedBlockCipher cipher) {
        this.cipher = cipher;
    }

    public KeyParameter getCipherKey() {
        return cipherKey;
    }

    public void setCipherKey(KeyParameter cipherKey) {
        this.cipherKey = cipherKey;
    }

    /**
     * Encrypts a whole frame with the configured cipher and key, returning only the bytes actually
     * produced, or null on any failure.
     */
    public byte[] encrypt(byte[] input) {

        try {
            System.out.println("Encrypting: " + Hex.toHexString(input));
            // Resetting and re-initialising on every call carries no state from a previous
            // message. decrypt builds the identical key and IV, so it reverses this output.
            cipher.reset();
            ParametersWithIV parameterIV = new ParametersWithIV(new KeyParameter(cipherKey.getKey()), new byte[]{
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
            });
            cipher.init(true, parameterIV);
            // getOutputSize is an upper bound for the whole output. processBytes returns what it
            // wrote so far and doFinal writes the rest after it, so the result length is outputLen
            // plus size. If, for example, the cipher pads to 16-byte blocks, a 10-byte frame gives
            // 0 from processBytes and 16 from doFinal.
            byte[] encrypted = new byte[cipher.getOutputSize(input.length)];
            int outputLen = cipher.processBytes(input, 0, input.length, encrypted, 0);
            int size = cipher.doFinal(encrypted, outputLen);
            if (size < 0) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Copies only the written bytes and drops any unused tail of the getOutputSize buffer.
            output.write(encrypted, 0, size + outputLen);
            System.out.println("Encrypted: " + Hex.toHexString(output.toByteArray()));
            return output.toByteArray();
        } catch (Exception ex) {
            System.out.println(ex);
            return null;
        }

    }

    /**
     * Mirrors encrypt with the cipher initialised for decryption. The buffer may be larger than
     * the plaintext once padding is removed, so only outputLen plus size bytes are returned.
     */
    public byte[] decrypt(byte[] input) {

        try {
            System.out.println("Decrypting: " + Hex.toHexString(input));
            cipher.reset();
            ParametersWithIV parameterIV = new ParametersWithIV(new KeyParameter(cipherKey.getKey()), new byte[]{
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
            });
            cipher.init(false, parameterIV);
            byte[] decrypted = new byte[cipher.getOutputSize(input.length)];
            int outputLen = cipher.processBytes(input, 0, input.length, decrypted, 0);
            int size = cipher.doFinal(decrypted, outputLen);
            if (size < 0) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(decrypted, 0, size + outputLen);
            System.out.println("Decrypted: " + Hex.toHexString(output.toByteArray()));
            return output.toByteArray();
        } catch (Exception ex) {
            System.out.println(ex);
            return null;
        }
    }

    /**
     * Extra attempts after the first one when no reply arrives. With the default of 3, a request
     * is sent at most four times.
     */
    private int m_intMaximumRetries;
    private int m_intTransmissionDelay;

    private int m_intResponseDelay;

    /**
     * Held as a byte, so addresses above 127 are stored as negative values. getCurrentSlaveAddress
     * masks with 0xFF to return 0 to 247; for example 200 is stored as -56 and read back as 200.
     */
    private byte m_currentSlaveAddress;
    /**
     * No reply is read for requests sent to address 0. The transaction ends after the fixed
     * turnaround delay and returns null.
     */
    public static final int BROADCAST_ADDRESS = 0x00;
    public static final int LAST_ADDRESS = 247;

    /**
     * Create a new ModbusClient and associate it with an existing SComm
     * object
     */
    public ModbusSerialRTUMaster(SComm commDevice) {
        // Defaults are three retries, no delays and slave 1. The timeout keeps its field default
        // of 0.
        m_intMaximumRetries = 3;
        m_intTransmissionDelay = 0;
        m_intResponseDelay = 0;
        m_currentSlaveAddress = 0x01;
        m_commDevice = commDevice;
    }

    /**
     * Return the port name of the underlying SComm object.
     */
    public String getPortName() {
        return m_commDevice.getPortName();
    }

    /**
     * Return the currently set timeout, in milliseconds.
     */
    public int getTimeout() {
        return m_intTimeout;
    }

    /**
     * Set timeout for next transaction, in milliseconds.
     *
     * @param intTimeout Timeout for the next transaction, in milliseconds.
     */
    public void setTimeout(int intTimeout) {
        m_intTimeout = intTimeout;
    }

    /**
     * Return the maximum number of retries that will occur if no response is
     * received.
     *
     * @return Number of retries (default 3).
     */
    public int getMaximumRetries() {
        return m_intMaximumRetries;
    }

    /**
     * Set the maximum number of retries, in the event that no response is
     * received.
     *
     * @param intMaximumRetries Number of retries.
     */
    public void setMaximumRetries(int intMaximumRetries) {
        m_intMaximumRetries = intMaximumRetries;
    }

    /**
     * Return the delay that will be introduced before each transmission, in
     * milliseconds.
     */
    public int getTransmissionDelay() {
        return m_intTransmissionDelay;
    }

    /**
     * Set the delay to be introduced before each transmission in milliseconds.
     */
    public void setTransmissionDelay(int intTransmissionDelay) {
        m_intTransmissionDelay = intTransmissionDelay;
    }

    /**
     * Return the delay that will be introduced between sending a request and
     * reading the response, in milliseconds.
     */
    public int getResponseDelay() {
        return m_intResponseDelay;
    }

    /**
     * Set the delay to be introduced between sending a request and reading the
     * response, in milliseconds.
     */
    public void setResponseDelay(int intResponseDelay) {
        m_intResponseDelay = intResponseDelay;
    }

    /**
     * Return currently set slave address.
     *
     * @return Currently set slave address (0 - 247).
     *
     */
    public int getCurrentSlaveAddress() {
        return m_currentSlaveAddress & 0xFF;
    }

    /**
     * Set the transaction slave address.
     *
     * @param intAddress Slave address (0 - 247). Set to 0 if an appropriate
     * broadcast transaction.
     *
     */
    public void setCurrentSlaveAddress(int intAddress) throws IllegalArgumentException {
        if (intAddress > LAST_ADDRESS) {
            throw new IllegalArgumentException("Address must be 0 - 247");
        }

        m_currentSlaveAddress = (byte) intAddress;
    }

    /**
     * Build a PDU Request
     *
     * @param requestPDU PDU to be wrapped in the Request ADU
     *
     * @return the ModbusADURequest containing the specified request PDU
     *
     */
    private ModbusSerialRequestADU buildRequest(ModbusPDU requestPDU) {

        // The current address is passed by value, so changing it afterwards does not affect this
        // request. The request ADU computes its CRC from this address and the PDU.
        return new ModbusSerialRequestADU(m_currentSlaveAddress, requestPDU);
    }

    /**
     * Send a PDU Request, encrypted when authenticated
     *
     * @param requestADU ModbusADURequest to be sent
     *
     */
    private void sendRequest(ModbusSerialRequestADU requestADU) throws Exception {
        // The full serialised request ADU is encrypted, not only its PDU.
        if (isAuthenticated()) {
            byte[] encryptedRequest = encrypt(requestADU.getBytes());
            sendRequest(encryptedRequest);
        } else {
            sendRequest(requestADU.getBytes());
        }
    }

    /**
     * Carry out a single transaction with the slave
     *
     * @param requestADU ModbusADURequest containing the PDU to transmit
     *
     * @return ModbusADUConfirmation containing the response ADU, or null if
     * the request was a broadcast
     *
     * @exception NegativeConfirmationException if sending or reading fails, or
     * no valid response is received after all retries
     */
    private ModbusSerialConfirmationADU MODBUSClientActivity(ModbusSerialRequestADU requestADU) throws NegativeConfirmationException {
        // Starts at -1 so the first pass counts as attempt 0. The outer loop repeats while this is
        // below m_intMaximumRetries, giving m_intMaximumRetries + 1 sends in total.
        int intRetries = -1;

        ModbusSerialConfirmationADU replyADU = null;
        byte[] reply = null;
        byte[] completeReply = null;

        long lngStartTime;
        long lngEndTime;
        long lngTimeElapsed;
        int intTimeout;

        // Holding the device's monitor for the whole exchange stops other callers sharing this
        // SComm from writing to or reading the port between this request and its reply.
        synchronized (m_commDevice) {


            do {
                intRetries++;

                transmissionDelay();

                try {
                    sendRequest(requestADU);

                } catch (Exception ex) {

                    // If the port is open, close it and fail; otherwise
                    // reopen it and try once more.
                    if (m_commDevice.isOpen() == true) {
                        m_commDevice.closePort();
                        throw new NegativeConfirmationException("Send Not OK");
                    } else {
                        // A closed port that no longer exists cannot be reopened, so the
                        // transaction fails at once. Otherwise the port is reopened and the send
                        // is tried exactly once more.
                        if (m_commDevice.portExists() == false) {
                            throw new NegativeConfirmationException("Send Not OK");
                        }

                        m_commDevice.openPort();

                        try {
                            // Try again now that port is reopened
                            sendRequest(requestADU);

                        } catch (Exception ex1) {
                            throw new NegativeConfirmationException("Send Not OK");
                        }
                    }

                }

                // If a broadcast is being sent, do not wait for/receive
                // a response.
                if (m_currentSlaveAddress == BROADCAST_ADDRESS) {
                    // The fixed pause gives slaves time to act on the broadcast before another
                    // transaction can take the port.
                    turnaroundDelay();

                    return null;
                }

                responseDelay();

                // Each attempt starts with the full timeout. Later reads in the same attempt only
                // get what remains of it, measured from after the response delay.
                intTimeout = m_intTimeout;

                lngStartTime = System.currentTimeMillis();
                // Clearing the partial frame at the start of each attempt keeps bytes from a
                // failed attempt from being joined to the next reply.
                completeReply = null;
                do {
                    try {
                        reply = receiveResponse(intTimeout);

                    } catch (IOException ex) {
                        throw new NegativeConfirmationException("Read Not OK");
                    }

                    // An empty read means the slave stayed silent for the remaining time. This
                    // attempt ends, and the outer loop decides whether to resend.
                    if (reply == null) {
                        break;
                    } else {
                        // Append the received bytes to the partial frame
                        if (completeReply == null) {
                            completeReply = Arrays.copyOf(reply, reply.length);
                        } else {
                            byte auxReply[] = new byte[completeReply.length + reply.length];
                            System.arraycopy(completeReply, 0, auxReply, 0, completeReply.length);
                            System.arraycopy(reply, 0, auxReply, completeReply.length, reply.length);
                            completeReply = auxReply;
                        }
                    }

                    replyADU = null;

                    try {
                        if (isAuthenticated()) {
                            // Decryption runs only when the gathered bytes fill whole 16-byte
                            // blocks. For example, 20 bytes wait for more, while 32 bytes are
                            // decrypted and parsed.
                            if (completeReply.length % 16 == 0) {
                                replyADU = new ModbusSerialConfirmationADU(decrypt(completeReply));
                            } else {
                                // Only whole cipher blocks make a reply: wait for the rest
                                throw new IllegalStateException("Incomplete encrypted frame");
                            }
                        } else {
                            replyADU = new ModbusSerialConfirmationADU(completeReply);
                        }
                    } catch (Exception frameerror) {
                        // Incomplete frame: wait for the rest within the remaining timeout
                        lngEndTime = System.currentTimeMillis();
                        // Shrinks the next read timeout to what is left of this attempt's budget,
                        // plus 1 ms. With a 1000 ms timeout and 300 ms elapsed, the next read
                        // waits 701 ms; once the budget is spent, it waits 1 ms.
                        lngTimeElapsed = lngEndTime - lngStartTime;

                        if (lngTimeElapsed >= m_intTimeout) {
                            intTimeout = 0;
                        } else {
                            intTimeout = (int) (m_intTimeout - lngTimeElapsed);
                        }

                        intTimeout++;
                        // Any exception while decrypting or parsing, not only a short frame, lands
                        // here and leads to another read.
                        continue;
                    }

                    // Check that the response is coming from
                    // the correct device
                    if (replyADU.getAddress() != m_currentSlaveAddress) {
                        // Clear the error and wait for next msg; no later byte makes this frame
                        // the reply, so it is dropped
                        completeReply = null;
                        // Uses the same remaining-budget calculation, so a stream of frames from
                        // other slaves still ends the attempt once an empty read occurs.
                        lngEndTime = System.currentTimeMillis();
                        lngTimeElapsed = lngEndTime - lngStartTime;

                        if (lngTimeElapsed >= m_intTimeout) {
                            intTimeout = 0;
                        } else {
                            intTimeout = (int) (m_intTimeout - lngTimeElapsed);
                        }

                        intTimeout++;
                    } else if (frameError(replyADU)) {
                        // Clear error and wait for next msg
                        lngEndTime = System.currentTimeMillis();
                        // Unlike a wrong address, a CRC mismatch keeps the gathered bytes.
                        // Whatever is read next is appended to the same frame before it is parsed
                        // again.
                        lngTimeElapsed = lngEndTime - lngStartTime;

                        if (lngTimeElapsed >= m_intTimeout) {
                            intTimeout = 0;
                        } else {
                            intTimeout = (int) (m_intTimeout - lngTimeElapsed);
                        }

                        intTimeout++;
                    } else {
                        // Only a reply from the addressed slave whose CRC matches ends the
                        // transaction.
                        return replyADU;
                    }

                } while (true);

            } while (intRetries < m_intMaximumRetries);
            // After the last attempt, an attempt that received no bytes at all is reported as a
            // timeout. Bytes that never formed a valid reply are reported as a frame error.
            if (completeReply == null) {
                throw new NegativeConfirmationException("Timeout");
            } else {
                throw new NegativeConfirmationException("Frame error");
            }
        } // end synchronized block
    }

    /**
     * Send a request to the slave device. This consists of writing the bytes to
     * the previously opened port.
     */
    private void sendRequest(byte[] request) throws IOException {

        // Discarding waiting input first keeps leftover bytes of an earlier, late reply from being
        // read as the start of this one.
        clearInput();

        // write data to the port
        m_commDevice.writeBytes(request, 0, request.length);

    }

    /**
     * Pick up the response from the slave device. Performs a single read and
     * returns null if no bytes were received.
     */
    private byte[] receiveResponse(int intTimeout) throws IOException {

        // A single read of up to 2048 bytes within the given timeout. A frame may arrive over
        // several reads, which the caller joins.
        byte[] buffer = new byte[2048];
        m_commDevice.setTimeout(intTimeout);
        int intBytesRead = m_commDevice.read(buffer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Receiving: {0} >> {1}",new Object[]{Util.toHexString(Arrays.copyOf(buffer,intBytesRead)), m_commDevice.getPortName()});

        // Zero bytes becomes null, which the caller treats as the end of the attempt.
        if (intBytesRead > 0) {
            return Arrays.copyOf(buffer, intBytesRead);

        } else {
            return null;
        }

    }

    /**
     * Delay processing for the designated turnaround time
     */
    private void turnaroundDelay() {
        try {
            // This pause is fixed and is not affected by the configurable delays.
            int intTurnaroundDelay = 200;
            
            Logger.getLogger(
                    getClass().getName()).info("Turnaround delay: "
                            + intTurnaroundDelay + " ms");
            
            // An interrupt only cuts the pause short and is logged; the transaction goes on.
            Thread.sleep(intTurnaroundDelay);
        } catch (InterruptedException ex) {
            Logger.getLogger(
                    getClass().getName()).warning("Interrupted Exception: "
                            + ex.getMessage());
        }
    }

    /**
     * Delay the transmission of the message, if required
     */
    private void transmissionDelay() {
        // Applied before every send, retries included. Zero or negative values skip the pause.
        if (m_intTransmissionDelay > 0) {
            try {
                Logger.getLogger(
                        getClass().getName()).info("Transmission delay: "
                                + m_intTransmissionDelay + " ms");
                Thread.sleep(m_intTransmissionDelay);
            } catch (InterruptedException ex) {
                Logger.getLogger(
                        getClass().getName()).warning("Interrupted Exception: "
                                + ex.getMessage());
            }
        }
    }

    /**
     * Delay reading the response, if required
     */
    private void responseDelay() {
        // Applied after sending and before the first read. The read timeout budget only starts
        // after it.
        if (m_intResponseDelay > 0) {
            try {
                Logger.getLogger(
                        getClass().getName()).info("Response delay: "
                                + m_intResponseDelay + " ms");
                Thread.sleep(m_intResponseDelay);
            } catch (InterruptedException ex) {
                Logger.getLogger(
                        getClass().getName()).warning("Interrupted Exception: "
                                + ex.getMessage());
            }
        }
    }

    /**
     * Check received frame for errors
     */
    private boolean frameError(ModbusSerialConfirmationADU replyADU) {
        // The CRC is the only check made on a received frame.
        if (crcCheckingError(replyADU)) {
            return true;
        }

        return false;
    }

    private boolean crcCheckingError(ModbusSerialConfirmationADU replyADU) {

        // Recomputes the CRC from the reply's address and PDU bytes, then compares both bytes with
        // the CRC carried in the frame.
        byte[] expectedCRC = ModbusSerialADU.crc(replyADU.getAddress(), replyADU.getPDU().getBytes());
        byte[] replyCRC = replyADU.getCRC();

        if (expectedCRC[0] != replyCRC[0]
                || expectedCRC[1] != replyCRC[1]) {

            Logger.getLogger(
                    getClass().getName()).warning("CRC Error in received frame");
            return true;
        }

        return false;
    }

    private void clearInput() throws IOException {

        // Reads exactly the bytes reported available at this moment. Anything arriving afterwards
        // stays in the input.
        if (m_commDevice.available() > 0) {
            int len = m_commDevice.available();
            byte[] buf = new byte[len];

            m_commDevice.read(buf, 0, len);
        }
    }

    /**
     * Perform the handshake protocol required for two-party communication.
     * Interface method
     *
     * @return ModbusADUConfirmation the ADU confirmation, if any (null
     * otherwise)
     *
     * @exception NegativeConfirmationException is thrown if a negative
     * confirmation has been performed
     */
    public ModbusSerialConfirmationADU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException {
        // One complete request and response. The ADU is built with the current slave address and
        // run through the send, retry and receive loop, and null is returned for broadcasts.
        ModbusSerialRequestADU requestADU = buildRequest(requestPDU);

        return MODBUSClientActivity(requestADU);
    }

}
