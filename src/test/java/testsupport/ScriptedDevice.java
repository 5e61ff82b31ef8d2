/*
 * Answers one client on a port the system picks, from a background thread. For each scripted PDU
 * it reads one request's MBAP header and body, then writes back that header with its length
 * rewritten, followed by the PDU. close only shuts the listening socket.
 */
package testsupport;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A Modbus TCP peer that answers each request of one client with the next of the given PDUs, for
 * faults that the device stand-in never makes. Each answer goes out in two segments, the MBAP
 * header first.
 */
public class ScriptedDevice implements AutoCloseable
{
    private final ServerSocket server = new ServerSocket(0);

    public ScriptedDevice(byte[]... answers) throws IOException
    {
        new Thread(() -> {
            try (Socket socket = server.accept())
            {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                for (byte[] answer : answers)
                {
                    // The answer reuses the request's 7 header bytes, so every header field except
                    // the length is echoed back unchanged.
                    byte[] adu = new byte[7 + answer.length];
                    input.readFully(adu, 0, 7);
                    // Bytes 4 and 5 hold the big-endian count of the unit id plus the PDU, so the
                    // body still to read is one less; for example, 0x00 0x06 leaves 5 bytes to
                    // skip.
                    input.readFully(new byte[((adu[4] & 0xFF) << 8 | (adu[5] & 0xFF)) - 1]);
                    // The length counts the unit id byte too, so a 203-byte PDU gives 204, written
                    // as 0x00 0xCC.
                    adu[4] = (byte) ((answer.length + 1) >> 8);
                    adu[5] = (byte) (answer.length + 1);
                    System.arraycopy(answer, 0, adu, 7, answer.length);
                    socket.getOutputStream().write(adu, 0, 7);
                    // The pause makes it likely that the client receives the header and the PDU in
                    // separate reads.
                    Thread.sleep(50);
                    socket.getOutputStream().write(adu, 7, answer.length);
                }
                // Keeps the connection open after the last answer until the client sends another
                // byte or closes its side.
                input.read();
            }
            catch (IOException | InterruptedException ex)
            {
            }
        }).start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException
    {
        server.close();
    }
}
