/*
 * Numeric operation codes for the SD-card file protocol; SDCardUtilities casts them to a byte and
 * passes them to ModbusHelper along with each file or directory name.
 */
package util;

public class SDCardFunction {
	// SDCARD modbus file stuff
	public static final int OPEN_DIR = 1;
	public static final int READ_DIR = 2;
	public static final int MK_DIR = 3;
	public static final int CH_DIR = 4;
	public static final int OPEN_FILE = 5;
	public static final int READ_FILE = 6;
	public static final int WRITE_FILE = 7;
	public static final int CLOSE_FILE = 8;
	public static final int DELETE = 9;
	public static final int RENAME = 10;
	public static final int STATUS = 11;
	public static final int CREATE_FILE = 12;
}
