/*
 * One 16-bit Modbus register, stored as an unsigned char so that its value is always in 0..65535.
 * It converts between ints, shorts and big-endian two-byte arrays, and its static helpers apply
 * those conversions element by element to whole arrays. Every path runs through the two-byte
 * constructor, which reads index 0 as the high byte.
 */
package modbus;

import util.UnsignedByte;
import util.Util;

public class Register 
{
    char charRegister = 0;
    
    public Register(int intRegister)
    {
        // The short cast keeps only the low 16 bits, so 65536 becomes 0 and 70000 becomes 4464.
        // The split result is read high byte first.
        this(Util.splitWord((short) intRegister));
    }
    
    public Register(byte[] register)
    {
        this(register[0], register[1]);
    }
    
    public Register(byte hiByte, byte lowByte)
    {
        // Masking stops sign extension. With bytes 0xFF and 0xFE the result is 0xFFFE = 65534;
        // without the mask, the low byte -2 would set every upper bit.
        int firstByte = 0xFF & hiByte;
        int secondByte = 0xFF & lowByte;
        charRegister = (char) (firstByte << 8 | secondByte);
    }
    
    public String toString()
    {
        // The char is widened to int, so this prints a decimal number such as 65535 rather than a
        // character.
        return Integer.toString(charRegister);
    }
    
    public byte[] toByteArray()
    {
        byte[] register = new byte[2];
        // The bytes come out high byte first, which is the inverse of the two-byte constructor.
        register[0] = (byte) ((charRegister & 0xFF00) >> 8);
        register[1] = (byte) (charRegister & 0xFF);
        return register;
    }
    
    public int intValue()
    {
        // The result is never negative. Bytes 0xFF 0xFF give 65535, not -1.
        return charRegister;
    }
    
    /**
     * Demonstration run for 65535: the int value 65535, the signed bytes -1 and -1, and the string
     * 65535.
     */
    public static void main(String[] args)
    {
        Register reg = new Register(65535);
        
        System.out.println("Int Value: " + reg.intValue());
        System.out.println("Byte Array (Signed): " + reg.toByteArray()[0] + ", " + reg.toByteArray()[1]);
        System.out.println("Byte Array (Unsigned): " + UnsignedByte.toString(reg.toByteArray()[0]) + ", " + UnsignedByte.toString(reg.toByteArray()[1]));
        System.out.println("To String: " + reg);
    }
    
    /**
     * An empty input gives an empty result. Short -1 becomes register 65535.
     */
    public static Register[] convertShortsToRegisters(short[] shortRegistersValue)
    {
        Register[] registersValue = new Register[shortRegistersValue.length];
        for(int intRegisterIndex = 0; intRegisterIndex < shortRegistersValue.length; ++intRegisterIndex)
            registersValue[intRegisterIndex] = new Register(
                    Util.splitWord(shortRegistersValue[intRegisterIndex]));
        return registersValue;
    }
    
    public static Register[] convertIntsToRegisters(int[] intRegistersValue)
    {
        Register[] registersValue = new Register[intRegistersValue.length];
        for(int intRegisterIndex = 0; intRegisterIndex < intRegistersValue.length; ++intRegisterIndex)
            registersValue[intRegisterIndex] = new Register(intRegistersValue[intRegisterIndex]);
        return registersValue;
    }
    
    /**
     * Each inner array needs at least two bytes; only indexes 0 and 1 are read, and a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static Register[] convertByteArraysToRegisters(byte[][] byteRegistersValue)
    {
        Register[] registersValue = new Register[byteRegistersValue.length];
        for(int intRegisterIndex = 0; intRegisterIndex < byteRegistersValue.length; ++intRegisterIndex)
            registersValue[intRegisterIndex] = new Register(byteRegistersValue[intRegisterIndex]);
        return registersValue;
    }
    
    /**
     * A null element throws NullPointerException. The returned ints are unsigned, in 0..65535.
     */
    public static int[] convertRegistersToInts(Register[] registersValue)
    {
        int[] intRegistersValue = new int[registersValue.length];
        for(int intRegisterIndex = 0; intRegisterIndex < registersValue.length; ++intRegisterIndex)
            intRegistersValue[intRegisterIndex] = registersValue[intRegisterIndex].intValue();
        return intRegistersValue;
    }
    
    public static byte[][] convertRegistersToByteArrays(Register[] registersValue)
    {
        byte[][] byteRegistersValue = new byte[registersValue.length][];
        for(int intRegisterIndex = 0; intRegisterIndex < registersValue.length; ++intRegisterIndex)
            byteRegistersValue[intRegisterIndex] = registersValue[intRegisterIndex].toByteArray();
        return byteRegistersValue;
    }
}
