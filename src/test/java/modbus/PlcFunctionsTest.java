/*
 * Exercises byte access through function 0x48, the 0x45 password call and raw generic telegrams.
 * Each test runs against a fresh device protected by the password secret. The static connect
 * helper is also used by ModbusHelperTest to reach its scripted devices.
 */
package modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import modbus.tcp.client.ModbusTCPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ModbusDeviceStandIn;
import testsupport.ExceptionCode;
import testsupport.ScriptedDevice;

/**
 * Variable access (0x48), password (0x45) and generic telegrams, through ModbusTCPHelper straight
 * to the device stand-in.
 */
public class PlcFunctionsTest
{
    private ModbusDeviceStandIn device;
    private ModbusTCPHelper client;

    /**
     * Returns a client that is already connected to the loopback port, with a 2000 ms timeout.
     */
    static ModbusTCPHelper connect(int intPort) throws Exception
    {
        ModbusTCPHelper client = new ModbusTCPHelper("127.0.0.1", intPort);
        client.setTimeout(2000);
        client.connect();
        return client;
    }

    @Before
    public void start() throws Exception
    {
        device = new ModbusDeviceStandIn(1, null);
        device.setPassword("secret");
        client = connect(device.serveTcp(0));
    }

    @After
    public void stop()
    {
        client.shutDownClient();
        device.close();
    }

    @Test
    public void readWriteBytesInModes1_2And4() throws Exception
    {
        // Byte i holds 3 * i truncated to a byte, so a slice placed at the wrong offset shows up
        // as a mismatch.
        byte[] data = new byte[250];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (3 * i);
        // Mode 2 writes 200 bytes at offset 100 of call index 7 and then the last 50 at offset
        // 300, so offsets 100 to 349 hold all 250 bytes in order.
        client.readWriteBytes((byte) 2, (short) 7, 100, (short) 200, Arrays.copyOf(data, 200));
        client.readWriteBytes((byte) 2, (short) 7, 300, (short) 50, Arrays.copyOfRange(data, 200, 250));

        // 200 bytes come in one answer, 250 in two
        assertArrayEquals(Arrays.copyOf(data, 200), client.readWriteBytes((byte) 1, (short) 7, 100, (short) 200, null));
        assertArrayEquals(data, client.readWriteBytes((byte) 1, (short) 7, 100, (short) 250, null));
        // another POU call index has its own memory
        assertArrayEquals(new byte[4], client.readWriteBytes((byte) 1, (short) 8, 100, (short) 4, null));
        // stored, then read in slices of 54, 54 and 22
        assertArrayEquals(Arrays.copyOf(data, 130), client.readWriteBytes((byte) 4, (short) 7, 100, (short) 130, null));
    }

    @Test
    public void storedDataWithAShortSliceIsRefused() throws Exception
    {
        // announce answers the mode 4 request for 100 bytes, while slice brings back a data part
        // shorter than the client expects, and the client must reject it.
        byte[] announce = {0x48, 4, 0, 7, 0, 0, 0, 0, 0, 100};
        byte[] slice = new byte[6 + 20];
        slice[0] = 0x48;
        slice[1] = 5;
        slice[5] = 20;
        try (ScriptedDevice scripted = new ScriptedDevice(announce, slice))
        {
            ModbusTCPHelper scriptedClient = connect(scripted.getPort());
            try
            {
                scriptedClient.readWriteBytes((byte) 4, (short) 7, 0, (short) 100, null);
                fail("short slice taken");
            }
            catch (NegativeConfirmationException ex)
            {
                assertEquals("Received data not OK", ex.getMessage());
            }
            scriptedClient.shutDownClient();
        }
    }

    @Test
    public void passwordAcceptedAndRefused() throws Exception
    {
        // Modes 3 and 2 both pass with the password the device was given in start.
        client.readWritePassword((byte) 3, "secret".getBytes());
        client.readWritePassword((byte) 2, "secret".getBytes());
        // Changing the case of one letter is enough for the device to answer with
        // Modbus.ILLEGAL_PASSWORD.
        assertEquals(Modbus.ILLEGAL_PASSWORD, ExceptionCode.of(() -> client.readWritePassword((byte) 3, "secreT".getBytes())));
    }

    @Test
    public void genericTelegram() throws Exception
    {
        client.writeSingleRegister((short) 0, (short) 0x1234);
        // Function 3 with start 0 and count 1 returns the answer PDU after the function code: byte
        // count 2, then register 0 as 0x12, 0x34.
        assertArrayEquals(new byte[] {2, 0x12, 0x34}, client.genericTelegram((byte) 3, new byte[] {0, 0, 0, 1}));
        // The device does not serve function 7 and answers with the illegal function code.
        assertEquals(Modbus.ILLEGAL_FUNCTION_EXCEPTION_CODE, ExceptionCode.of(() -> client.genericTelegram((byte) 7, new byte[0])));
    }
}
