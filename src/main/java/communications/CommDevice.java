/*
 * Defines the abstract contract for a communication device: open and close a port, write a range
 * of bytes, and read bytes through stream-style read and available calls.
 */
package communications;

import java.io.IOException;

/**
 * Common abstract for communication devices.
 *
 *
 */
public abstract class CommDevice {

    public String bytesSent = null;
    public String bytesRead = null;

    public abstract void openPort();

    public abstract void closePort();

    public abstract void writeBytes(byte[] bytes, int offset, int len) throws IOException;

    public abstract int read() throws IOException;

    public abstract int read(byte[] bytes) throws IOException;

    public abstract int read(byte[] bytes, int offset, int len) throws IOException;

    public abstract int available() throws IOException;
}
