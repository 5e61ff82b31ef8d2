/*
 * Turns OutputStream writes into synchronous transfers on the writing pipe of a shared USBComm.
 * Every write, even a single byte, becomes exactly one transfer. A non-zero status from the driver
 * becomes an IOException that carries the driver's error text.
 */
package communications.usb;

import de.thesycon.usbio.UsbIo;
import de.thesycon.usbio.structs.USBIO_DATA_BUFFER;

import java.io.IOException;
import java.io.OutputStream;

public class USBOutputStream extends OutputStream {

  protected USBComm usb;

  public USBOutputStream(USBComm usb) {
      this.usb= usb;
  }

    /**
     * Determines whether it is possible to start an USB write operation.
     */
    private void checkStateForSend() throws IOException {
      if (usb == null)
          throw new IOException("USB not connected");

      // A USBComm whose writing pipe is absent counts as not connected, so the write fails before
      // any buffer is built.
      if (usb.m_UsbIoPipe_Writing == null)
          throw new IOException("USB not connected");
    }

    /**
     * Writes a single byte to the USB.
     */
  @Override
  public void write(int b) throws IOException {
    // The byte goes out as its own one-byte transfer; nothing gathers single-byte writes into
    // larger ones.
    write(new byte[] {(byte) b}, 0, 1);
  }

    /**
    * Writes <code>len</code> bytes of <code>b</code>, starting at
    * <code>off</code>, to the USB in one transfer.
    */
  @Override
  public void write(byte b[], int off, int len) throws IOException {
    if (b == null) {
	throw new NullPointerException();
    }
    if ((off < 0) || (len < 0) || (len > b.length - off)) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
        return;
    }

    checkStateForSend();

    // Each call builds a fresh driver buffer of exactly len bytes and copies the slice starting at
    // off into it, so the caller's array is never passed to the driver.
    USBIO_DATA_BUFFER BufDesc_Writing = new USBIO_DATA_BUFFER(len);
    System.arraycopy(b, off, BufDesc_Writing.Buffer(), 0, len);  // Buffer to Usb
    int intStatus = usb.writeSync(BufDesc_Writing, len);
    if (intStatus != 0) {
      throw new IOException(UsbIo.errorText(intStatus));
    }
  }

}
