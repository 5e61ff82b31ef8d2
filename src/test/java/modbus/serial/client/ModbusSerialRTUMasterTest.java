/*
 * Each test gets a socat pair and opens ttyS80 through SerialComm at 9600 baud. It then drives a
 * ModbusSerialRTUMaster, with a 200 ms timeout, through ModbusSerialHelper. The far end,
 * /dev/ttyS81, is served by a ModbusDeviceStandIn, by the thread from answerPlainly that writes
 * hand-built replies, or by nothing at all. Timeout, retries, slave address and cipher are changed
 * per test on a master that the next setUp replaces.
 */
package modbus.serial.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import communications.serial.SComm;
import communications.serial.SerialComm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ObjIntConsumer;

import modbus.NegativeConfirmationException;
import modbus.serial.CRC;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import purejavacomm.SerialPort;
import standin.ModbusDeviceStandIn;
import testsupport.ExceptionCode;
import testsupport.SerialPair;

/**
 * The serial link over a socat pair: the project opens ttyS80, the device holds /dev/ttyS81.
 */
public class ModbusSerialRTUMasterTest
{
    private SerialPair pair;
    private SComm comm;
    private ModbusSerialRTUMaster master;
    private ModbusSerialHelper helper;

    @Before
    public void openPort() throws Exception
    {
        pair = new SerialPair("ttyS80", "ttyS81");
        comm = SerialComm.getDeviceInstance("ttyS80", 9600, 8, 1, 0, 200);
        master = new ModbusSerialRTUMaster(comm);
        master.setTimeout(200);
        helper = new ModbusSerialHelper(master);
    }

    @After
    public void closePort() throws Exception
    {
        comm.closePort();
        pair.close();
    }

    @Test
    public void portsAndParameters() throws Exception
    {
        assertTrue(Arrays.asList(SerialComm.getPorts()).contains("ttyS80"));
        // portExists matches names regardless of case, since TTYS80 is found.
        assertTrue(SerialComm.portExists("TTYS80"));
        assertFalse(SerialComm.portExists("ttyS79"));
        // checkPort accepts the far end, ttyS81, as well and rejects a name with no device behind
        // it.
        assertTrue(SerialComm.checkPort("ttyS81"));
        assertFalse(SerialComm.checkPort("ttyS79"));
        assertTrue(comm.isOpen());

        comm.setBaudRate(19200);
        comm.setStopBits(SerialPort.STOPBITS_2);
        assertEquals(19200, comm.getBaudRate());
        assertEquals(SerialPort.STOPBITS_2, comm.getStopbits());
        // a port that is not open keeps its values
        SComm closed = new SComm("ttyS79", 9600, 100);
        closed.setBaudRate(19200);
        assertEquals(9600, closed.getBaudRate());
    }

    @Test
    public void dataCallsAndExceptionAnswer() throws Exception
    {
        try (ModbusDeviceStandIn device = new ModbusDeviceStandIn(1, null))
        {
            // The device serves the far end for this test only, and try-with-resources closes it
            // before closePort runs.
            device.serveSerial("/dev/ttyS81");
            helper.writeMultipleRegisters((short) 2, new short[] {11, 22});
            helper.writeSingleCoil((short) 7, true);
            assertEquals("[11, 22]", Arrays.toString(helper.readHoldingRegisters((short) 2, (short) 2)));
            assertArrayEquals(new boolean[] {false, true}, helper.readCoils((short) 6, (short) 2));
            assertEquals(3, helper.readBasicDeviceIdentification().length);
            // Register 99 lies outside the device's range, so over RTU it answers with exception
            // 2, just as over TCP.
            assertEquals(2, ExceptionCode.of(() -> helper.readHoldingRegisters((short) 99, (short) 2)));
        }
    }

    @Test
    public void encryptedFrames() throws Exception
    {
        // The same 16-byte key, used as an AES-128 key, is given to both the device and the
        // master.
        byte[] key = "0123456789abcdef".getBytes();
        try (ModbusDeviceStandIn device = new ModbusDeviceStandIn(1, key))
        {
            device.serveSerial("/dev/ttyS81");
            // AES in CBC mode with PKCS7 padding; cipher, key and the authenticated flag are all
            // set before the first encrypted call.
            master.setCipher(new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()), new PKCS7Padding()));
            master.setCipherKey(new KeyParameter(key));
            master.setAuthenticated(true);
            helper.writeSingleRegister((short) 4, (short) 4321);
            assertEquals("[4321]", Arrays.toString(helper.readHoldingRegisters((short) 4, (short) 1)));
        }

        // a plain reply is no answer to an encrypted request
        master.setMaximumRetries(0);
        // With retries at 0, the single unencrypted reply from answerPlainly's thread decides the
        // outcome, and the helper rejects it.
        Thread peer = answerPlainly(1, (reply, i) -> {});
        try
        {
            helper.readHoldingRegisters((short) 0, (short) 1);
            fail("plain reply taken");
        }
        catch (NegativeConfirmationException expected)
        {
        }
        // join gives the thread up to 2000 ms to finish and close its streams on /dev/ttyS81.
        peer.join(2000);
    }

    @Test
    public void silentSlaveTimesOutAfterRetries() throws Exception
    {
        // Two retries mean three sends, and slave 5 has no device, so every send times out.
        master.setMaximumRetries(2);
        master.setCurrentSlaveAddress(5);
        // Opening /dev/ttyS81 only for reading collects the requests and never answers them. A
        // read-coils RTU request is the address, the function, four bytes of start and count, and
        // two CRC bytes.
        try (FileInputStream device = new FileInputStream("/dev/ttyS81"))
        {
            try
            {
                helper.readCoils((short) 0, (short) 1);
                fail("answered without a device");
            }
            catch (NegativeConfirmationException ex)
            {
                assertEquals("Timeout", ex.getMessage());
            }
            // the request went out three times: 8 bytes each
            assertEquals(24, device.available());
        }
    }

    /**
     * A device on /dev/ttyS81 that answers each of the next requests with register 0x1234 of
     * slave 1, the reply first changed by fault for the request's index.
     */
    private static Thread answerPlainly(int intRequests, ObjIntConsumer<byte[]> fault) throws Exception
    {
        // Any exception simply ends the thread, so a failed answer shows up in the test as a
        // timeout or a failed assertion.
        Thread peer = new Thread(() -> {
            try (FileInputStream input = new FileInputStream("/dev/ttyS81");
                    FileOutputStream output = new FileOutputStream("/dev/ttyS81"))
            {
                // Each round keeps reading until at least 8 bytes have arrived, taking at most 16
                // in total, and throws them away, since only their arrival matters.
                for (int i = 0; i < intRequests; i++)
                {
                    // a plain request has 8 bytes, an encrypted one 16
                    for (int n = 0; n < 8; n += input.read(new byte[16], n, 16 - n));
                    // The reply is slave 1, function 3, byte count 2 and value 0x1234; the CRC
                    // over the first five bytes fills the last two.
                    byte[] reply = {1, 3, 2, 0x12, 0x34, 0, 0};
                    System.arraycopy(CRC.calculateCRC(reply, 0, 5), 0, reply, 5, 2);
                    fault.accept(reply, i);
                    output.write(reply);
                }
            }
            catch (Exception ex)
            {
            }
        });
        peer.start();
        // The 100 ms pause gives the thread time to open the port before the test sends.
        Thread.sleep(100);
        return peer;
    }

    @Test
    public void repliesForOtherSlavesAndBadCRCAreSkipped() throws Exception
    {
        AtomicInteger requests = new AtomicInteger();
        // Request 0 gets a reply for slave 2 and request 1 gets a reply whose CRC is off by one,
        // so only the reply to request 2 is valid.
        Thread peer = answerPlainly(3, (reply, i) -> {
            requests.incrementAndGet();
            if (i == 0)
                reply[0] = 2;
            if (i == 1)
                reply[6]++;
        });
        // The master passes over both faulty replies and only takes 0x1234 = 4660 from the third,
        // so it must have sent three requests, as the counter confirms.
        assertEquals("[4660]", Arrays.toString(helper.readHoldingRegisters((short) 0, (short) 1)));
        peer.join(2000);
        assertEquals(3, requests.get());
    }
}
