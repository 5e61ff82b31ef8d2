/*
 * Carries out SD-card file operations over Modbus through a ModbusHelper. Each path is first
 * turned by normalizeFileName into a backslash-separated name without a trailing separator, then
 * sent tagged with an SDCardFunction code. Listing opens the directory and then reads entries
 * until the helper returns null, and a status request decodes a nine-byte reply into a
 * StatusStruct. The caught protocol and I/O exceptions do not escape; they become false, an empty
 * list or a fallback status.
 */
package util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import modbus.ModbusHelper;
import modbus.NegativeConfirmationException;
import modbus.exception.ModbusExceptionResponseException;
import modbus.exception.ModbusUnexpectedResponseException;

public class SDCardUtilities {
	/**
	 * Maps "" and "/" to the empty name used for the root; otherwise every '/' becomes '\' and one
	 * trailing separator is stripped, so "/logs/" becomes "\logs" and "\" alone becomes "". A null
	 * argument throws NullPointerException.
	 */
	public static String normalizeFileName(String windowsFileName)
	{
		if(windowsFileName.isEmpty() || windowsFileName.equals("/"))
		{
			return "";
		}
		String remoteName =  windowsFileName.replace('/', '\\');
		// drop a trailing separator
		if(remoteName.endsWith("\\"))
		{
			remoteName = remoteName.substring(0, remoteName.length()-1);
		}
		return remoteName;
	}

	public static final boolean rename(ModbusHelper client, String sourceFullPath, String targetFullPath) {
		String sourceFileName = normalizeFileName(sourceFullPath);
		try {
			String targetFileName = normalizeFileName(targetFullPath);
			// The target name is sent before the source, both tagged RENAME; if the first send
			// throws, the second is never made.
			client.sendFileNameOrDirName(targetFileName, (byte) SDCardFunction.RENAME);
			client.sendFileNameOrDirName(sourceFileName, (byte) SDCardFunction.RENAME);
			return true; 
		} catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException | IOException ex) {
			// Only rename logs its failures; the other operations return false or a fallback
			// without logging.
			Logger.getLogger(SDCardUtilities.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
	}
	
	public static List<SDCardFileObject> listFiles(ModbusHelper client, String fullFileName)
	{
		try {
			String fileName = normalizeFileName(fullFileName);
			client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.OPEN_DIR);						
			ArrayList<SDCardFileObject> fileArray = new ArrayList<SDCardFileObject>();
			boolean hasMoreFiles; 
			// A null entry marks the end of the directory, so an empty directory yields an empty
			// list after a single READ_DIR exchange.
			do {
				SDCardFileObject file = client.receiveFileNameOrDirName((byte) SDCardFunction.READ_DIR);
				hasMoreFiles = file != null;
				if(hasMoreFiles)
				{
					fileArray.add(file);
				}
			} while (hasMoreFiles);
			return fileArray;
		} catch (	NegativeConfirmationException 
				| ModbusExceptionResponseException
				| ModbusUnexpectedResponseException 
				| IOException ex) {
			// a failed listing yields an empty list
		}
		// Any failure, even after some entries have arrived, discards them and returns an empty
		// list, so an error cannot be told apart from an empty directory.
		return new ArrayList<SDCardFileObject>();
	}
	
	public static final StatusStruct readFileStatus(ModbusHelper client, String fullFileName) {
		String fileName = normalizeFileName(fullFileName);
		// The root is answered locally with ROOT_DIR, whose attribute 17 sets the directory bit
		// (0x10) and the read-only bit (0x01), without any request to the device.
		if(fileName.isEmpty())
		{
			return StatusStruct.ROOT_DIR;
		}
		try {			 
			return new StatusStruct(client.readFileStatus(fileName, (byte) SDCardFunction.STATUS));
		} catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException | IOException ex) {
			// FAKE_DIR has a zero attribute, so doesExist(), isDirectory() and isFile() all report
			// false for it.
			return StatusStruct.FAKE_DIR;
		}
	}	
	
	public static boolean mkdir(ModbusHelper client, String fullDirName) {
		try {
			String fileName = normalizeFileName(fullDirName);
			client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.MK_DIR);
			// true only means the send finished without one of the caught exceptions; delete below
			// follows the same rule.
			return true;
		} catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException | IOException ex) {
			return false;
		}
	}
	
	public static boolean delete(ModbusHelper client, String fullFileName) {
		try {
			String fileName = normalizeFileName(fullFileName);
			client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.DELETE);
			return true;
		} catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException | IOException ex) {
			return false;
		}
	}

	/**
	 * Decoded status of one entry: file size, date and time words, and an attribute byte whose
	 * bits are the AM_ constants of SDCardFileObject.
	 */
	public static final class StatusStruct {
		private final int fileSize;
		private final short date;
		private final short time;
		private final byte attribute;
		
		public static StatusStruct ROOT_DIR = new StatusStruct(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 17});
		public static StatusStruct FAKE_DIR = new StatusStruct(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
		
		public StatusStruct(byte[] statusData) {
			// Nine bytes, little-endian: size in bytes 0–3, date in 4–5, time in 6–7 and attribute
			// in 8. A reply starting 0x10 0x00 0x00 0x00 gives a size of 16. A shorter array
			// leaves the trailing fields zero, and a longer one makes put throw
			// BufferOverflowException.
			ByteBuffer buffer = java.nio.ByteBuffer.allocate(9);
		    buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
			buffer.put(statusData);		
			// rewind moves the position back to 0 so the reads below start at the first byte that
			// was put.
			buffer.rewind();
			fileSize = buffer.getInt();
			date = buffer.getShort();
			time = buffer.getShort();
			attribute = buffer.get();
		}
		
		public int getFileSize() {
			return fileSize;
		}
		public short getDate() {
			return date;
		}
		public short getTime() {
			return time;
		}
		public byte getAttribute() {
			return attribute;
		}
		
		public boolean isDirectory() {
			return (attribute & SDCardFileObject.AM_DIR) != 0;
		}

		public boolean isReadOnly() {
			return (attribute & SDCardFileObject.AM_RDO) != 0;
		}

		/**
		 * Tests only the archive bit, independently of the directory bit.
		 */
		public boolean isFile() {
			return (attribute & SDCardFileObject.AM_ARC) != 0;
		}

		public boolean isHidden() {
			return (attribute & SDCardFileObject.AM_HID) != 0;
		}
		
		/**
		 * Any set attribute bit counts as existing; a zero attribute is how FAKE_DIR reads as
		 * missing.
		 */
		public boolean doesExist()
		{
			return attribute!=0;
		}
	}
}
