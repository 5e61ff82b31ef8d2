/*
 * Drives SDCardUtilities and the TransferFactory streams of ModbusTCPHelper against a
 * ModbusDeviceStandIn over local TCP. The device's SD card is a JUnit temporary folder, so results
 * can be checked on disk. Each test gets a fresh device and connected client from start, and stop
 * shuts both down. The last test talks to a ScriptedDevice instead, which feeds the client a
 * hand-made answer.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import modbus.ModbusHelper;
import modbus.tcp.client.ModbusTCPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ModbusDeviceStandIn;
import testsupport.ScriptedDevice;

/**
 * The SD card calls and the file streams, through ModbusTCPHelper straight to the device
 * stand-in, its SD card a temporary folder.
 */
public class SDCardUtilitiesTest
{
    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder();

    private ModbusDeviceStandIn device;
    private ModbusTCPHelper client;

    @Before
    public void start() throws Exception
    {
        device = new ModbusDeviceStandIn(1, null);
        device.setSdCard(sdCard.getRoot());
        // The value that serveTcp(0) returns is used as the port the client connects to.
        client = new ModbusTCPHelper("127.0.0.1", device.serveTcp(0));
        client.setTimeout(2000);
        client.connect();
    }

    @After
    public void stop()
    {
        client.shutDownClient();
        device.close();
    }

    @Test
    public void listStatusMkdirRenameDelete() throws Exception
    {
        // The name is 68 characters long, and the listing below must bring it back whole.
        String strLongName = "a-name-longer-than-one-chunk-of-fifty-nine-bytes-of-the-protocol.txt";
        Files.write(new File(sdCard.getRoot(), strLongName).toPath(), new byte[] {1, 2, 3});
        assertTrue(SDCardUtilities.mkdir(client, "/docs/"));
        // A second mkdir of an existing directory is expected to report false.
        assertFalse(SDCardUtilities.mkdir(client, "/docs/"));

        List<String> names = new ArrayList<>();
        List<Byte> attributes = new ArrayList<>();
        for (SDCardFileObject file : SDCardUtilities.listFiles(client, "/"))
        {
            names.add(file.getFileName());
            attributes.add(file.getFileAttrib());
        }
        // List equality makes the order part of the check. The directory comes back as docs,
        // without the slashes it was created with.
        assertEquals(List.of(strLongName, "docs"), names);
        // The plain file is expected to carry AM_ARC and the directory AM_DIR.
        assertEquals(List.of(SDCardFileObject.AM_ARC, SDCardFileObject.AM_DIR), attributes);
        // A missing directory is expected to give an empty list rather than an exception.
        assertTrue(SDCardUtilities.listFiles(client, "/missing").isEmpty());

        SDCardUtilities.StatusStruct status = SDCardUtilities.readFileStatus(client, strLongName);
        assertEquals(3, status.getFileSize());
        assertTrue(status.isFile());
        assertTrue(SDCardUtilities.readFileStatus(client, "docs").isDirectory());
        // The root also reads as a directory.
        assertTrue(SDCardUtilities.readFileStatus(client, "/").isDirectory());
        // A missing name is expected to give a status whose doesExist is false, not a failure.
        assertFalse(SDCardUtilities.readFileStatus(client, "missing").doesExist());

        // The rename moves the file into docs, with both names relative to the root; the next line
        // checks the result on disk.
        assertTrue(SDCardUtilities.rename(client, strLongName, "docs/short.txt"));
        assertTrue(new File(sdCard.getRoot(), "docs/short.txt").exists());
        assertTrue(SDCardUtilities.delete(client, "docs/short.txt"));
        // Deleting a file that is already gone is expected to report false.
        assertFalse(SDCardUtilities.delete(client, "docs/short.txt"));
        // docs is expected to list empty; its path is given here without a leading slash.
        assertEquals(List.of(), SDCardUtilities.listFiles(client, "docs"));
    }

    @Test
    public void uploadAndDownloadThroughTheStreams() throws Exception
    {
        byte[] file = new byte[333];
        // The fixed seed 7 makes the 333 bytes the same on every run.
        new Random(7).nextBytes(file);
        ModbusHelper.TransferFactory transfer = client.getTransferFactory();

        // The worker is started before anything is written. Closing the output marks the end of
        // the data, and the worker then gets up to 5 s to finish before the file is checked on
        // disk.
        Thread upload = transfer.createOutputStreamThread("/up.bin");
        upload.start();
        OutputStream output = transfer.getOutputStream();
        output.write(file);
        output.close();
        upload.join(5000);
        assertArrayEquals(file, Files.readAllBytes(new File(sdCard.getRoot(), "up.bin").toPath()));

        // The announced size matches the file, so exactly the 333 bytes are expected back.
        Thread download = transfer.createInputStreamThread("/up.bin", file.length);
        download.start();
        InputStream input = transfer.getInputStream();
        assertArrayEquals(file, input.readAllBytes());
        input.close();
        download.join(5000);

        // the size given for the download differs from what came
        download = transfer.createInputStreamThread("/up.bin", file.length + 1);
        download.start();
        // The stream is read to its end first. The gap between the 334 bytes announced and the 333
        // delivered is expected to surface only at close, as an IOException.
        input.readAllBytes();
        try
        {
            input.close();
            fail("size mismatch not reported");
        }
        catch (IOException expected)
        {
        }
        download.join(5000);
    }

    /**
     * The 20 s limit makes the test fail, instead of hanging, if a worker never ends.
     */
    @Test(timeout = 20000)
    public void streamsEndWhenClosedEarlyOrWhenTheTransferFails() throws Exception
    {
        byte[] file = new byte[333];
        Files.write(new File(sdCard.getRoot(), "big.bin").toPath(), file);
        ModbusHelper.TransferFactory transfer = client.getTransferFactory();
        Thread download = transfer.createInputStreamThread("/big.bin", file.length);
        download.start();
        InputStream input = transfer.getInputStream();
        // Only one byte is read, so most of the download stays unread.
        input.read();
        // the worker waits to hand over the next slices
        Thread.sleep(300);
        // Closing this early may report a size mismatch, which is accepted here. What is checked
        // is that the worker then ends within 2 s.
        try
        {
            input.close();
        }
        catch (IOException sizeMismatch)
        {
        }
        download.join(2000);
        assertFalse(download.isAlive());

        // a device that never answers: the worker's open times out while the reader or the
        // writer waits for it
        try (ServerSocket silent = new ServerSocket(0))
        {
            ModbusTCPHelper other = new ModbusTCPHelper("127.0.0.1", silent.getLocalPort());
            other.setTimeout(500);
            other.connect();
            ModbusHelper.TransferFactory failing = other.getTransferFactory();
            Thread worker = failing.createInputStreamThread("/big.bin", file.length);
            worker.start();
            // The reader is expected to get the worker's failure as an IOException rather than
            // block.
            assertThrows(IOException.class, () -> failing.getInputStream().read());
            worker.join();
            worker = failing.createOutputStreamThread("/up.bin");
            worker.start();
            assertThrows(IOException.class, () -> failing.getOutputStream().write(file));
            other.shutDownClient();
        }
    }

    @Test
    public void sliceOfMoreThan127BytesRead() throws Exception
    {
        // The answer is three leading bytes followed by 200 data bytes. The third byte holds the
        // count 200, which as a signed Java byte is -56.
        byte[] answer = new byte[3 + 200];
        answer[0] = 0x49;
        answer[1] = SDCardFunction.READ_FILE;
        answer[2] = (byte) 200;
        try (ScriptedDevice device = new ScriptedDevice(answer))
        {
            ModbusTCPHelper other = new ModbusTCPHelper("127.0.0.1", device.getPort());
            other.setTimeout(2000);
            other.connect();
            // All 200 bytes are expected back, which holds only if the count byte is taken as 200
            // and not as -56.
            assertEquals(200, other.receiveSliceFileData((byte) SDCardFunction.READ_FILE).length);
            other.shutDownClient();
        }
    }
}
