package communications.usb;

import de.thesycon.usbio.structs.USBIO_DATA_BUFFER;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import util.Util;

public class USBInputStream extends InputStream {

  protected USBComm usb;

  public USBInputStream(USBComm usb) {
      this.usb= usb;
  }

    /**
     * Determines whether it is possible to start an USB read operation.
     */
    private void checkStateForReceive() throws IOException {
      if (usb == null)
          throw new IOException("USB not connected");

      if (usb.m_UsbIoPipe_Reading == null)
          throw new IOException("USB not connected");
    }

    /**
     * Reads a single byte from this input stream and returns the
     * read byte.
     */
  @Override
  public int read() throws IOException {
    byte b[] = new byte[1];
    int intCount= read(b, 0, 1);
    // Masking maps the byte to 0..255, so a 0xFF byte is not mistaken for the -1 end-of-stream
    // value.
    return intCount>0 ? (b[0] & 0xFF) : -1;
  }

    /**
    * Reads up to <code>len</code> bytes of data from the USB
    * into <code>b</code>, starting at <code>off</code>.
    */
  @Override
  public int read(byte b[], int off, int len) throws IOException {
    if (b == null) {
	throw new NullPointerException();
    }
    // Same argument checks as the InputStream contract.
    if ((off < 0) || (len < 0) || (len > b.length - off)) {
      throw new IndexOutOfBoundsException();
    }
        
    // A zero-length read returns 0 before the connection check, so it succeeds even when no USB
    // pipe is open.
    if (len == 0) {
        return 0;
    }
    
    checkStateForReceive();
    
    // The transfer buffer is sized to len, so the copy below can never write past the caller's
    // room.
    USBIO_DATA_BUFFER BufDesc_Reading = new USBIO_DATA_BUFFER(len);
    int intStatus = usb.readSync(BufDesc_Reading, len);
    if (intStatus == 0) {
        int intCount = BufDesc_Reading.getBytesTransferred();
        System.arraycopy(BufDesc_Reading.Buffer(), 0, b, off, intCount);  // Buffer from Usb
        
        // Every received chunk is logged in hex at INFO level.
        Logger.getLogger(getClass().getName()).info("Receiving: " + Util.toHexString(b, off, intCount));
        return intCount;  // Returns the total number of bytes read
    } else {
      return -1;  // A failed read is reported as end of stream
    }
  }

}
