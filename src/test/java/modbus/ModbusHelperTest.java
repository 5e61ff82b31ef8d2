/*
 * Checks ModbusHelper's data calls through ModbusTCPHelper against a ModbusDeviceStandIn on a
 * loopback port. ScriptedDevice supplies fixed replies, so the test can check how the client
 * handles a reply split into two segments and one whose byte count is wrong. It also checks which
 * unit ids the constructor accepts.
 */
package modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.util.Arrays;

import modbus.exception.ModbusUnexpectedResponseException;
import modbus.tcp.client.ModbusTCPHelper;

import org.junit.Test;

import standin.ModbusDeviceStandIn;
import testsupport.ExceptionCode;
import testsupport.ScriptedDevice;

/**
 * The data calls of ModbusHelper, through ModbusTCPHelper straight to the device stand-in.
 */
public class ModbusHelperTest
{
    @Test
    public void dataCallsAndIdentification() throws Exception
    {
        try (ModbusDeviceStandIn device = new ModbusDeviceStandIn(1, null))
        {
            // The third argument is the unit id; the range test below shows that 256 and -1 are
            // refused.
            ModbusTCPHelper client = new ModbusTCPHelper("127.0.0.1", device.serveTcp(0), 1);
            client.setTimeout(2000);
            client.connect();

            client.writeSingleCoil((short) 0, true);
            // Coil 0 plus the nine coils written from 1 give ten values. The same array is
            // expected back both as coils and as discrete inputs, so the device must answer both
            // reads from the same bits.
            client.writeMultipleCoils((short) 1, new boolean[] {false, true, true, false, true, true, true, true, true});
            boolean[] coils = {true, false, true, true, false, true, true, true, true, true};
            assertArrayEquals(coils, client.readCoils((short) 0, (short) 10));
            assertArrayEquals(coils, client.readDiscreteInputs((short) 0, (short) 10));

            client.writeSingleRegister((short) 0, (short) 1000);
            // -3 is sent as 0xFFFD and read back unsigned as 65533.
            client.writeMultipleRegisters((short) 1, new short[] {2000, -3});
            assertEquals("[1000, 2000, 65533]", Arrays.toString(client.readHoldingRegisters((short) 0, (short) 3)));
            assertEquals("[1000, 2000, 65533]", Arrays.toString(client.readInputRegisters((short) 0, (short) 3)));
            // (0x03E8 AND 0x00F2) OR (0x0025 AND NOT 0x00F2) = 0x00E5
            client.maskWriteRegister((short) 0, (short) 0x00F2, (short) 0x0025);
            // After the mask write, register 0 holds 0x00E5 = 229. Function 0x17 writes 7 and 8 to
            // registers 1 and 2 before it reads two registers from 0, so the read returns [229,
            // 7].
            assertEquals("[229, 7]", Arrays.toString(client.readWriteMultipleRegisters((short) 0, (short) 2, (short) 1, new short[] {7, 8})));

            assertEquals(3, client.readBasicDeviceIdentification().length);
            // the regular objects do not fit one answer
            String[] identification = client.readDeviceIdentification((byte) 2, (byte) 0);
            // The seven regular objects come back over more than one answer, and object 1 is the
            // product code.
            assertEquals(7, identification.length);
            assertEquals("PLC-STANDIN", identification[1]);
            // Read code 4 fetches the single object with id 2, the revision.
            assertArrayEquals(new String[] {"V0.1"}, client.readDeviceIdentification((byte) 4, (byte) 2));

            assertEquals(2, ExceptionCode.of(() -> client.readHoldingRegisters((short) 99, (short) 2)));
            client.shutDownClient();
        }
    }

    @Test
    public void answerInTwoSegmentsAndUnitIdRange() throws Exception
    {
        // The scripted reply is function 3, byte count 2 and value 0x0007, and the client must
        // still assemble [7] when the reply arrives in two segments.
        try (ScriptedDevice device = new ScriptedDevice(new byte[] {3, 2, 0, 7}))
        {
            ModbusTCPHelper client = PlcFunctionsTest.connect(device.getPort());
            assertEquals("[7]", Arrays.toString(client.readHoldingRegisters((short) 0, (short) 1)));
            client.shutDownClient();
        }
        // Unit ids that do not fit in one byte are refused when the helper is built, before any
        // connection is made.
        assertThrows(IllegalArgumentException.class, () -> new ModbusTCPHelper("127.0.0.1", 502, 256));
        assertThrows(IllegalArgumentException.class, () -> new ModbusTCPHelper("127.0.0.1", 502, -1));
    }

    @Test
    public void mismatchedAnswerRaisesUnexpectedResponse() throws Exception
    {
        // byte count 4 with two data bytes
        try (ScriptedDevice device = new ScriptedDevice(new byte[] {3, 4, 0, 1}))
        {
            ModbusTCPHelper client = new ModbusTCPHelper("127.0.0.1", device.getPort());
            client.setTimeout(2000);
            client.connect();
            try
            {
                // The reply claims 4 data bytes but carries only 2, so the client must refuse it
                // instead of returning part of a result.
                client.readHoldingRegisters((short) 0, (short) 2);
                fail("mismatched answer taken");
            }
            catch (ModbusUnexpectedResponseException expected)
            {
            }
            client.shutDownClient();
        }
    }
}
