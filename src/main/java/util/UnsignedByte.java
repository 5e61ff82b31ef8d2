/*
 * Reads a Java byte as its unsigned value 0–255 by masking with 0xff, either kept in an instance
 * or through the static helpers; main shows (byte)0xff, which prints as -1, giving 255.
 */
package util;

public class UnsignedByte {
	short shortUnsignedByte = 0;

	public UnsignedByte(byte signedByte) {
		shortUnsignedByte = toUnsignedByte(signedByte);
	}
	
	private static short toUnsignedByte(byte signedByte) {
		// The byte is sign-extended before the mask, so 0xff & -1 keeps only the low eight bits,
		// which is 255.
		return (short) (0xff & signedByte);
	}
	
	@Override
	public String toString() {
		return Integer.toString(shortUnsignedByte);
	}
	
	public static String toString(byte signedByte) {
		return Integer.toString(toUnsignedByte(signedByte));
	}	

	public int intValue() {
		return shortUnsignedByte;
	}	
	
	public static int toIntValue(byte signedByte) {
		return toUnsignedByte(signedByte);
	}
	
	public static void main(String[] args) {
		byte sByte = (byte) 0xff;
		UnsignedByte uByte = new UnsignedByte(sByte);
		System.out.println("Signed Byte: " + sByte);
		System.out.println("Int Value: " + uByte.intValue());
		System.out.println("To String: " + uByte);		
	}
}
