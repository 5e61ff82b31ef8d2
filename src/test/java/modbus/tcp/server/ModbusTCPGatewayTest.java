/*
 * Starts the gateway once for the whole class on a free loopback port and talks to it through
 * ModbusTCPHelper clients, each subscribed to one connection name. The tests cover the virtual
 * device, the gateway's own connection, connections created from subscription keys and raw socket
 * frames. Connections that a test adds to TargetDeviceConnectionManager stay for later tests
 * unless removed, and stopGateway removes every one still present when the class ends. One test
 * runs its own TCPManagement on a separate port to check shutdown.
 */
package modbus.tcp.server;

import static devicemanager.ServerDeviceConnection.SERVER_CONNECTION_NAME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import communications.serial.SerialComm;

import devicemanager.ModbusSerialRTUDeviceConnection;
import devicemanager.ModbusTCPDeviceConnection;
import devicemanager.TargetDeviceConnection;
import devicemanager.TargetDeviceConnectionManager;
import devicemanager.VirtualDeviceConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import modbus.NegativeConfirmationException;
import modbus.Register;
import modbus.tcp.client.ModbusTCPHelper;
import modbus.wrapper.ExchangeModeRequestWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.ExceptionCode;

/**
 * The gateway as ModbusTCPGateway starts it, with ModbusTCPHelper clients on a free loopback port.
 */
public class ModbusTCPGatewayTest
{
    private static TCPManagement gateway;
    private static int port;


    /**
     * Binds port 0 so the system picks a free port, then closes the socket so a server can bind
     * that port.
     */
    static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }


    /**
     * Every client gets a 5000 ms timeout and comes back already subscribed to strConnection, so
     * its next data call goes to that connection.
     */
    static ModbusTCPHelper client(String strConnection) throws Exception
    {
        ModbusTCPHelper client = new ModbusTCPHelper("127.0.0.1", port);
        client.setTimeout(5000);
        client.connect();
        client.subscribeClient(strConnection);
        return client;
    }

    @BeforeClass
    public static void startGateway() throws Exception
    {
        port = freePort();
        gateway = ModbusTCPGateway.start(port);
    }

    @AfterClass
    public static void stopGateway()
    {
        gateway.shutDownServer();
        // The loop walks a copy of the manager's list, so removing connections does not change the
        // collection being walked.
        for (TargetDeviceConnection connection : new ArrayList<>(TargetDeviceConnectionManager.getTargetDevices()))
            TargetDeviceConnectionManager.removeTargetDeviceConnection(connection);
    }

    @Test
    public void virtualDeviceReadsWhatWasWritten() throws Exception
    {
        ModbusTCPHelper client = client(VirtualDeviceConnection.NAME);

        client.writeSingleCoil((short) 3, true);
        client.writeMultipleCoils((short) 4, new boolean[] {true, false, true});
        // Coil 2 was never written, coils 3 and 4 are true, coil 5 is false and coil 6 is true,
        // which gives the five values from coil 2.
        assertArrayEquals(new boolean[] {false, true, true, false, true}, client.readCoils((short) 2, (short) 5));

        client.writeSingleRegister((short) 0, (short) 1234);
        client.writeMultipleRegisters((short) 1, new short[] {-1, 77});
        Register[] registers = client.readHoldingRegisters((short) 0, (short) 3);
        // -1 is stored as 0xFFFF and read back unsigned as 65535.
        assertEquals("[1234, 65535, 77]", Arrays.toString(registers));

        String[] identification = client.readBasicDeviceIdentification();
        assertEquals(3, identification.length);
        // Object 2, the revision, is V1.00 for the virtual device.
        assertEquals("V1.00", identification[2]);
        client.shutDownClient();
    }

    @Test
    public void virtualDeviceExceptionAnswers() throws Exception
    {
        ModbusTCPHelper client = client(VirtualDeviceConnection.NAME);

        // The virtual device answers function 4 with exception 1, illegal function, because it
        // serves no input registers.
        assertEquals(1, ExceptionCode.of(() -> client.readInputRegisters((short) 0, (short) 1)));
        // Holding registers 8 to 10 and register 10 alone are refused with exception 2, so
        // register 10 lies past the virtual device's holding registers. Likewise, coil 48 and
        // coils 46 to 48 reach past its coils.
        assertEquals(2, ExceptionCode.of(() -> client.readHoldingRegisters((short) 8, (short) 3)));
        assertEquals(2, ExceptionCode.of(() -> client.writeSingleRegister((short) 10, (short) 1)));
        assertEquals(2, ExceptionCode.of(() -> client.writeSingleCoil((short) 48, true)));
        assertEquals(2, ExceptionCode.of(() -> client.writeMultipleCoils((short) 46, new boolean[3])));
        // A count of 0 is an illegal data value, exception 3, even at a valid address.
        assertEquals(3, ExceptionCode.of(() -> client.readCoils((short) 0, (short) 0)));
        // A write-multiple-registers request with five zero bytes, so with quantity 0, is answered
        // with exception 3. So is a 0x2B request whose first byte is 0x0D.
        assertEquals(3, ExceptionCode.of(() -> client.genericTelegram((byte) 0x10, new byte[] {0, 0, 0, 0, 0})));
        assertEquals(3, ExceptionCode.of(() -> client.genericTelegram((byte) 0x2B, new byte[] {0x0D, 1, 0})));
        client.shutDownClient();
    }

    @Test
    public void virtualDeviceProgramTransfer() throws Exception
    {
        ModbusTCPHelper client = client(VirtualDeviceConnection.NAME);

        // Exchange mode, opened for writing to the flash section, returns 10, the same value as
        // its last argument.
        assertEquals(10L, client.exchangeMode(ExchangeModeRequestWrapper.WRITE_MODE,
                ExchangeModeRequestWrapper.DRIVE_FLASH_SECTION, 0, 10));
        // Both the write of ten bytes and the request for ten bytes get empty data back from the
        // virtual device.
        assertEquals(0, client.exchangeFile((byte) 0, (byte) 10, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}).length);
        assertEquals(0, client.exchangeFile((byte) 1, (byte) 10, null).length);
        client.runMode();
        // out of exchange mode
        assertEquals(0x20, ExceptionCode.of(() -> client.exchangeFile((byte) 0, (byte) 1, new byte[] {1})));
        client.shutDownClient();
    }

    @Test
    public void deviceListInPartsAndBusy() throws Exception
    {
        List<VirtualDeviceConnection> devices = new ArrayList<>();
        // Seven extra virtual devices have 51-character names: VIRTUAL_DEVICE/ followed by 36
        // digits. Together the names are longer than one answer PDU can hold, so the list must
        // come in parts.
        for (int i = 0; i < 7; i++)
        {
            VirtualDeviceConnection device = new VirtualDeviceConnection();
            device.setName(String.format("VIRTUAL_DEVICE/%036d", i));
            devices.add(device);
            TargetDeviceConnectionManager.addTargetDeviceConnection(device);
        }
        VirtualDeviceConnection late = new VirtualDeviceConnection();
        late.setName("VIRTUAL_DEVICE/LATE");
        devices.add(late);
        // The loop below adds late while it walks getTargetDevices, so the walk must survive the
        // addition and late must appear in the list read afterwards.
        try
        {
            // a device that connects while another thread walks the list
            for (TargetDeviceConnection connection : TargetDeviceConnectionManager.getTargetDevices())
                if (connection == devices.get(0))
                    TargetDeviceConnectionManager.addTargetDeviceConnection(late);

            ModbusTCPHelper first = client(SERVER_CONNECTION_NAME);
            ModbusTCPHelper second = client(SERVER_CONNECTION_NAME);

            // readDeviceList gathers every part, so names holds the default virtual device, the
            // seven added devices and late.
            List<String> names = Arrays.asList(first.readDeviceList());
            assertTrue(names.contains(VirtualDeviceConnection.NAME));
            for (VirtualDeviceConnection device : devices)
                assertTrue(names.contains(device.getName()));

            // one part is under way: more follows, and a second listing is busy
            byte[] part = first.genericTelegram((byte) 0x64, new byte[] {0});
            // Argument 0 starts a listing, and the first two bytes of a part are non-zero while
            // more parts follow.
            assertTrue(part[0] != 0 || part[1] != 0);
            // A second client that tries to start a listing while the first one is still open gets
            // exception 6, busy, and an argument of 5 gives exception 3, illegal data value.
            assertEquals(6, ExceptionCode.of(() -> second.genericTelegram((byte) 0x64, new byte[] {0})));
            assertEquals(3, ExceptionCode.of(() -> second.genericTelegram((byte) 0x64, new byte[] {5})));
            // Argument 0xFF asks for the next part. Draining first until both leading bytes are
            // zero frees the listing, so second can then read the whole list and it matches.
            while (part[0] != 0 || part[1] != 0)
                part = first.genericTelegram((byte) 0x64, new byte[] {(byte) 0xFF});
            assertEquals(names, Arrays.asList(second.readDeviceList()));
            first.shutDownClient();
            second.shutDownClient();
        }
        finally
        {
            // The added devices are removed even when an assertion fails, so later tests see only
            // the defaults.
            for (VirtualDeviceConnection device : devices)
                TargetDeviceConnectionManager.removeTargetDeviceConnection(device);
        }
    }

    @Test
    public void gatewayConnectionAnswersCommPortsAndIdentification() throws Exception
    {
        ModbusTCPHelper client = client(SERVER_CONNECTION_NAME);

        // more port names than one answer holds
        List<Path> ports = new ArrayList<>();
        try
        {
            // Forty symbolic links, /dev/ttyS700 to /dev/ttyS739, all pointing at /dev/null, add
            // port names; creating them needs write access to /dev.
            for (int i = 700; i < 740; i++)
                ports.add(Files.createSymbolicLink(Paths.get("/dev/ttyS" + i), Paths.get("/dev/null")));
            // Sets are compared because the names arrive over several answers and need not keep
            // SerialComm's order.
            assertEquals(new HashSet<>(Arrays.asList(SerialComm.getPorts())),
                    new HashSet<>(Arrays.asList(client.readCommPortsList())));
        }
        finally
        {
            for (Path port : ports)
                Files.delete(port);
        }
        assertArrayEquals(new String[] {"ExampleVendor", "Gateway Server", "V1.00"},
                client.readBasicDeviceIdentification());
        client.shutDownClient();
    }

    @Test
    public void subscribeCreatesConnectionsFromKeys() throws Exception
    {
        // The ServerSocket completes connections but never reads or answers, so a request through
        // it times out after the key's 500 ms and ends in exception 11.
        try (ServerSocket silentDevice = new ServerSocket(0))
        {
            String strEthernet = "Ethernet/Modbus-TCP/127.0.0.1:" + silentDevice.getLocalPort();
            ModbusTCPHelper client = client(strEthernet + "/@1#0#0#500");
            assertEquals(11, ExceptionCode.of(() -> client.readHoldingRegisters((short) 0, (short) 1)));
            // A second slave on the same host and port, and two slaves on ttyS97, each get a
            // connection, and connections on the same link share one protocol object.
            client.subscribeClient(strEthernet + "/@2#0#0#500");
            client.subscribeClient("Serial/ttyS97/Modbus-RTU/@1#19200#8#1#EVEN#0#30#700");
            client.subscribeClient("Serial/ttyS97/Modbus-RTU/@2#19200#8#1#EVEN#0#30#700");
            client.subscribeClient("USB/@0#0#0#1000");

            ModbusTCPDeviceConnection ethernet1 = (ModbusTCPDeviceConnection) TargetDeviceConnectionManager
                    .getTargetDeviceConnectionByName(strEthernet + "/@1");
            ModbusTCPDeviceConnection ethernet2 = (ModbusTCPDeviceConnection) TargetDeviceConnectionManager
                    .getTargetDeviceConnectionByName(strEthernet + "/@2");
            assertSame(ethernet1.getProtocol(), ethernet2.getProtocol());
            assertEquals(500, ethernet1.getProtocol().getTimeout());

            ModbusSerialRTUDeviceConnection serial1 = (ModbusSerialRTUDeviceConnection) TargetDeviceConnectionManager
                    .getTargetDeviceConnectionByName("Serial/ttyS97/Modbus-RTU/@1");
            ModbusSerialRTUDeviceConnection serial2 = (ModbusSerialRTUDeviceConnection) TargetDeviceConnectionManager
                    .getTargetDeviceConnectionByName("Serial/ttyS97/Modbus-RTU/@2");
            assertSame(serial1.getProtocol(), serial2.getProtocol());
            assertEquals(700, serial1.getProtocol().getTimeout());
            // The number after @ becomes the slave address, and the name kept in the manager
            // leaves out the fields after #.
            assertEquals(2, serial2.getAddress());

            client.subscribeClient(SERVER_CONNECTION_NAME);
            List<String> names = Arrays.asList(client.readDeviceList());
            assertTrue(names.containsAll(Arrays.asList(strEthernet + "/@1", strEthernet + "/@2",
                    "Serial/ttyS97/Modbus-RTU/@1", "Serial/ttyS97/Modbus-RTU/@2", "USB/@0")));

            // a name that the gateway cannot reach
            client.subscribeClient("Nowhere/@1");
            // Exception 10, gateway path unavailable, for a name that matches no kind of
            // connection.
            assertEquals(10, ExceptionCode.of(() -> client.readCoils((short) 0, (short) 1)));
            client.shutDownClient();
        }
    }

    @Test
    public void malformedHeaderDiscardedAndBadFunctionCodes() throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            socket.setSoTimeout(500);
            OutputStream output = socket.getOutputStream();
            InputStream input = socket.getInputStream();
            byte[] answer = new byte[260];

            // length field 9 for a 5-byte PDU
            output.write(new byte[] {0, 1, 0, 0, 0, 9, 1, 0x03, 0, 0, 0, 1});
            // The header's length counts the unit id plus the PDU, which would be 6 here. With 9
            // the gateway sends nothing back, and the read times out after 500 ms.
            try
            {
                input.read(answer);
                fail("malformed header answered");
            }
            catch (SocketTimeoutException discarded)
            {
            }
            // Function code 0 is answered with exception 1, function 0x80, and a header length of
            // 3 for unit id, function and exception code.
            output.write(new byte[] {0, 2, 0, 0, 0, 2, 1, 0x00});
            assertEquals(9, input.read(answer));
            assertArrayEquals(new byte[] {0, 2, 0, 0, 0, 3, 1, (byte) 0x80, 1}, Arrays.copyOf(answer, 9));
            // A function code that already has its high bit set, 0x83, is refused as well, and the
            // answer repeats 0x83 with exception 1.
            output.write(new byte[] {0, 3, 0, 0, 0, 2, 1, (byte) 0x83});
            assertEquals(9, input.read(answer));
            assertArrayEquals(new byte[] {0, 3, 0, 0, 0, 3, 1, (byte) 0x83, 1}, Arrays.copyOf(answer, 9));
        }
    }

    @Test
    public void unauthorizedClientRefused() throws Exception
    {
        InetAddress other = InetAddress.getByAddress(new byte[] {127, 0, 0, 2});
        gateway.addAuthorizedAddress(other);
        try
        {
            ModbusTCPHelper refused = new ModbusTCPHelper("127.0.0.1", port);
            refused.setTimeout(2000);
            refused.connect();
            refused.subscribeClient(SERVER_CONNECTION_NAME);
            fail("unauthorized client served");
        }
        catch (NegativeConfirmationException expected)
        {
        }
        finally
        {
            gateway.removeAuthorizedAddress(other);
        }
        // Once the address is removed again, a loopback client is served as before.
        client(SERVER_CONNECTION_NAME).shutDownClient();
    }

    @Test
    public void shutDownServerClosesClients() throws Exception
    {
        int intPort = freePort();
        // A separate TCPManagement on its own port, so shutting it down leaves the class's gateway
        // running.
        TCPManagement server = new TCPManagement(intPort);
        server.start();
        ModbusTCPHelper client = new ModbusTCPHelper("127.0.0.1", intPort);
        client.setTimeout(2000);
        client.connect();
        client.subscribeClient(SERVER_CONNECTION_NAME);
        // The subscribe was served, so the server counts one client connection.
        assertEquals(1, server.getClientConnectionCount());

        server.shutDownServer();
        assertEquals(0, server.getClientConnectionCount());
        // a socket closed under a blocked accept or read is released when that thread leaves it
        server.join(5000);
        try
        {
            client.subscribeClient(SERVER_CONNECTION_NAME);
            fail("served after shutDownServer");
        }
        catch (NegativeConfirmationException expected)
        {
        }
        try
        {
            // Connecting to the port is refused, so the listening socket is closed as well.
            new Socket("127.0.0.1", intPort).close();
            fail("accepted after shutDownServer");
        }
        catch (java.net.ConnectException expected)
        {
        }
    }
}
