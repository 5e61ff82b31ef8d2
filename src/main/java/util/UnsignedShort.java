/*
 * Reads a Java short as its unsigned value 0–65535 by masking with 0xffff, either kept in an
 * instance or through the static helpers; main shows (short)0xffff, which prints as -1, giving
 * 65535.
 */
package util;

public class UnsignedShort {
	int intUnsignedShort = 0;

	public UnsignedShort(short signedShort) {
		intUnsignedShort = toUnsignedShort(signedShort);
	}
	
	private static int toUnsignedShort(short signedShort) {
		// The short is sign-extended to int before the mask, so 0xffff & -1 keeps only the low
		// sixteen bits, which is 65535.
		return (0xffff & signedShort);
	}
	
	@Override
	public String toString() {
		return Integer.toString(intUnsignedShort);
	}
	
	public static String toString(short signedShort) {
		return Integer.toString(toUnsignedShort(signedShort));
	}	
	
	public int intValue() {
		return intUnsignedShort;
	}		
	
	public static int toIntValue(short signedShort) {
		return toUnsignedShort(signedShort);
	}
	
	public static void main(String[] args) {
		short sShort = (short) 0xffff;
		UnsignedShort uShort = new UnsignedShort(sShort);
		System.out.println("Signed Short: " + sShort);
		System.out.println("Int Value: " + uShort.intValue());
		System.out.println("To String: " + uShort);		
	}
}
