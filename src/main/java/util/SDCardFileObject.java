package util;

public class SDCardFileObject {
	// SDCARD modbus file stuff
	public final static byte AM_RDO = 0x01; //        Read Only
	public final static byte AM_HID = 0x02; //        Hidden
	public final static byte AM_SYS = 0x04; //        System
	public final static byte AM_VOL = 0x08;//        Label Entry    /* set only one */
	/**
	 * AM_LFN is 0x01|0x02|0x04|0x08, so an LFN entry must be tested by equality on those bits, not
	 * by a single bit.
	 */
	public final static byte AM_LFN = 0x0F;//        LFN (RDO, HID, SYS and VOL are all active)
	public final static byte AM_DIR = 0x10;//        Directory
	public final static byte AM_ARC = 0x20;//        Archive
	public final static byte AM_MASK = 0x3F;//        Mask of defined bits

	private String fileName = null;
	/**
	 * This is boxed, so null means no attribute has been set.
	 */
	private Byte fileAttrib = null;
	
	public Byte getFileAttrib() {
		return fileAttrib;
	}
	public void setFileAttrib(Byte fileAttrib) {
		this.fileAttrib = fileAttrib;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
