/*
 * Adapts a USBComm to the CommDevice interface, so code written for port devices can talk over
 * USB. Reads go through a buffered USBInputStream and writes go through a USBOutputStream, both
 * bound to the same USBComm, whose timeout setTimeout changes. Opening and closing the port do
 * nothing here.
 */
package communications.usb;

import communications.CommDevice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UComm extends CommDevice {

    private USBComm m_usb;
    private InputStream m_inputStream;
    private OutputStream m_outputStream;

    public UComm(USBComm usb) {
        m_usb = usb;
        // USBInputStream keeps InputStream's default available(), so available() reports only
        // bytes already held in this buffer. A read may pull more bytes from USB than were asked
        // for, to fill the buffer.
        m_inputStream = new BufferedInputStream(new USBInputStream(m_usb));
        m_outputStream = new USBOutputStream(m_usb);
    }

    @Override
    public void openPort() {
    }

    @Override
    public void closePort() {
    }     
    
    @Override
  public void writeBytes(byte[] b, int off, int len) throws IOException {
        m_outputStream.write(b, off, len);
        m_outputStream.flush(); // Immediately data is sent to port
  }

    @Override
  public int read() throws IOException {
      return m_inputStream.read();
  }
  
    @Override
  public int read(byte[] b) throws IOException {
    return m_inputStream.read(b);
  }

    @Override
  public int read(byte[] b, int off, int len) throws IOException {
        return m_inputStream.read(b, off, len);
  }          

    @Override
  public int available() throws IOException {
    return m_inputStream.available();
  }

    public void setTimeout(int intTimeout) {
        m_usb.setTimeout(intTimeout);
    }    
}
