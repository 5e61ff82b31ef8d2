/*
 * Starts one ModbusDeviceStandIn that serves serial, TCP and USB at once, then starts a gateway on
 * a free port. Every request goes through one shared ModbusTCPHelper, and each test only
 * resubscribes it to a connection key. The device's memory and the manager's connections therefore
 * persist between tests, and stop tears them down once at the end.
 */
package devicemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.thesycon.usbio.UsbIo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import modbus.tcp.client.ModbusTCPHelper;
import modbus.tcp.server.ModbusTCPGateway;
import modbus.tcp.server.TCPManagement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ModbusDeviceStandIn;
import testsupport.ExceptionCode;
import testsupport.SerialPair;

/**
 * Requests routed by the started gateway to the device stand-in over Modbus TCP, serial RTU
 * (socat pair ttyS82/ttyS83) and USB.
 */
public class RoutedDeviceConnectionsTest
{

    private static TCPManagement gateway;
    private static ModbusTCPHelper client;
    private static ModbusDeviceStandIn device;
    private static SerialPair pair;
    private static int tcpPort;

    @BeforeClass
    public static void start() throws Exception
    {
        pair = new SerialPair("ttyS82", "ttyS83");
        device = new ModbusDeviceStandIn(1, null);
        device.serveSerial("/dev/ttyS83");
        tcpPort = device.serveTcp(0);
        // The USB address is published before the gateway starts and stays set until stop clears
        // it.
        System.setProperty(UsbIo.DEVICE_PROPERTY, "127.0.0.1:" + device.serveUsb(0));

        // A ServerSocket on port 0 finds a free port and is closed straight away, so the gateway
        // can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        gateway = ModbusTCPGateway.start(port);
        client = new ModbusTCPHelper("127.0.0.1", port);
        // The 5000 ms client timeout outlasts the waits of about one second that some tests cause
        // behind the gateway.
        client.setTimeout(5000);
        client.connect();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        client.shutDownClient();
        gateway.shutDownServer();
        // The loop walks a copy of the manager's list, so removing connections does not change the
        // collection being walked.
        for (TargetDeviceConnection connection : new ArrayList<>(TargetDeviceConnectionManager.getTargetDevices()))
            TargetDeviceConnectionManager.removeTargetDeviceConnection(connection);
        device.close();
        pair.close();
        System.clearProperty(UsbIo.DEVICE_PROPERTY);
    }


    /**
     * Each device test passes its own address, so register intAddress holds the address itself and
     * the next register holds 42; for address 20 the read expects [20, 42].
     */
    private static void writeAndRead(int intAddress) throws Exception
    {
        client.writeMultipleRegisters((short) intAddress, new short[] {(short) intAddress, 42});
        client.writeSingleCoil((short) intAddress, true);
        assertEquals("[" + intAddress + ", 42]", Arrays.toString(client.readHoldingRegisters((short) intAddress, (short) 2)));
        assertEquals("[true]", Arrays.toString(client.readCoils((short) intAddress, (short) 1)));
    }

    @Test
    public void modbusTCPDeviceWithExchangeSessions() throws Exception
    {
        // The last field after @1 sets the protocol timeout, 1000 ms here, just as
        // subscribeCreatesConnectionsFromKeys in ModbusTCPGatewayTest checks for 500.
        client.subscribeClient("Ethernet/Modbus-TCP/127.0.0.1:" + tcpPort + "/@1#0#0#1000");
        writeAndRead(20);

        // 66 opens a session (the device itself answers it with exception 1), 67 ends it
        assertEquals(1, ExceptionCode.of(() -> client.genericTelegram((byte) 66, new byte[] {1, 0})));
        // While the session is open, the gateway answers other requests with exception 6, server
        // device busy.
        assertEquals(6, ExceptionCode.of(() -> client.readCoils((short) 20, (short) 1)));
        assertEquals(1, ExceptionCode.of(() -> client.genericTelegram((byte) 67, new byte[0])));
        // After 67 the same read goes through again without an exception.
        client.readCoils((short) 20, (short) 1);

        // 71 is forwarded and opens a session too; it lapses after 1000 ms
        assertEquals(1, ExceptionCode.of(() -> client.genericTelegram((byte) 71, new byte[11])));
        assertEquals(6, ExceptionCode.of(() -> client.readCoils((short) 20, (short) 1)));
        // Sleeping 1100 ms passes the 1000 ms lapse, so the next read is served.
        Thread.sleep(1100);
        client.readCoils((short) 20, (short) 1);
    }

    @Test
    public void busyAnswerRetriedUntilTheSessionLapses() throws Exception
    {
        client.subscribeClient("Ethernet/Modbus-TCP/127.0.0.1:" + tcpPort + "/@1#0#0#1000");
        // Mode 2 writes the bytes 4, 5 and 6 at offset 0 of call index 1 before the session opens.
        client.readWriteBytes((byte) 2, (short) 1, 0, (short) 3, new byte[] {4, 5, 6});
        assertEquals(1, ExceptionCode.of(() -> client.genericTelegram((byte) 66, new byte[] {1, 0})));
        long lngStart = System.currentTimeMillis();
        // This mode 1 read arrives while the session is open and still returns the bytes. It comes
        // back no earlier than 900 ms after the start, because the busy answers are retried until
        // the session lapses.
        assertArrayEquals(new byte[] {4, 5, 6}, client.readWriteBytes((byte) 1, (short) 1, 0, (short) 3, null));
        assertTrue(System.currentTimeMillis() - lngStart >= 900);
    }

    @Test
    public void stoppedModbusTCPDeviceGivesException11() throws Exception
    {
        try (ModbusDeviceStandIn other = new ModbusDeviceStandIn(1, null))
        {
            // A second device on its own port is subscribed and read once, so the gateway holds a
            // working connection to it before it closes.
            client.subscribeClient("Ethernet/Modbus-TCP/127.0.0.1:" + other.serveTcp(0) + "/@1#0#0#1000");
            client.readCoils((short) 0, (short) 1);
            other.close();
            // Exception 11 means the gateway's target device failed to respond.
            assertEquals(11, ExceptionCode.of(() -> client.readCoils((short) 0, (short) 1)));
        }
    }

    @Test
    public void serialRTUDevice() throws Exception
    {
        // ttyS82 is the gateway's end of the socat pair, and the device listens on /dev/ttyS83.
        client.subscribeClient("Serial/ttyS82/Modbus-RTU/@1#9600#8#1#NONE#0#30#300");
        writeAndRead(30);
        // no slave 2 on the line: silent after the retries
        client.subscribeClient("Serial/ttyS82/Modbus-RTU/@2#9600#8#1#NONE#0#30#300");
        assertEquals(11, ExceptionCode.of(() -> client.readCoils((short) 30, (short) 1)));
    }

    @Test
    public void usbDevice() throws Exception
    {
        // Address 40 keeps the USB values apart from those of the TCP and serial tests on the same
        // device.
        client.subscribeClient("USB/@0#0#0#1000");
        writeAndRead(40);
    }
}
