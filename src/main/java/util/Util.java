package util;

public abstract class Util {
	/**
	 * These are the first '/' segments of message keys, matched by createCommMessage.
	 */
	public static final String MESSAGE_SERIAL = "Serial";
	public static final String MESSAGE_ETHERNET = "Ethernet";
	public static final String MESSAGE_USB = "USB";
	
	/**
	 * Only bit 0 of each argument is used. No arguments give null, not an empty array. For
	 * example, (1, 0, 1) gives {0x05}, and eight bits fill one byte with the first bit as bit 7.
	 */
	public static final byte[] bitsToBytes(int... bits) {
		if (bits.length == 0) {
			return null;
		}
		
		// handles padding for values that don't fill the lsb in the last byte
		byte[] ret = new byte[(bits.length / 8) + ((bits.length % 8) > 0 ? 1 : 0)];
		
		// Bytes are filled from the last element of the array backward.
		int i = ret.length - 1; 
		
		// check if we have only 'full' bytes, else check the remainder ->
		// in this case we will be filling the remainder in the first byte,
		// from right to left
		int j = (bits.length % 8) == 0 ? 7 : (bits.length % 8) - 1;
		
		for (int bit : bits) {
			// The new array starts all zero, so OR only ever sets bits.
			ret[i] |= (bit & 1) << j;
			
			// start again from the end for the next byte
			if (--j < 0) {
				j = 7;
				--i;
			}			
		}
		
		return ret;
	}
	
	
	/**
	 * Returns the given integer as a string of bytes in hexadecimal.
	 * @param i int
	 * @return A string in hexadecimal bytes.
	 */
	public static final String toHexString(int i) {
		// The int is rendered as four big-endian bytes. For example, 258 gives "00 00 01 02".
		return toHexString(toByteArray(i));
	}	
	
	/**
	 * Returns the given array of bytes as a string of bytes in hexadecimal.
	 * 
	 * @param bytes array of bytes
	 * @return A string in hexadecimal bytes.
	 */
	public static final String toHexString(byte[] bytes) {
		return toHexString(bytes, 0, bytes.length);
	}

	/**
	 * Returns the given array of bytes as a string of bytes in hexadecimal.
	 * 
	 * @param bytes array of bytes
	 * @return A string in hexadecimal bytes.
	 */
	public static final String toHexString(byte[] bytes, int off, int length) {
		// The third argument is used as an exclusive end index, not as a count from off. Digits
		// are lower case.
		StringBuilder buf = new StringBuilder(bytes.length * 2);
		for( int i = off; i < length; i++ ) {
			if ((bytes[i] & 0xFF) < 0x10) {
				buf.append("0");
			}
			buf.append(Long.toString(bytes[i] & 0xFF, 16));
			// A space follows every byte except the array's last. A range that ends earlier
			// therefore ends with a space.
			if (i < bytes.length - 1) {
				buf.append(" ");
			}
		}
		return buf.toString();
	}

	/**
	 * @param s
	 *            Short
	 * @return Byte
	 */
	public static final byte lsb(short s) {
		return (byte) (0xFF & s);
	}

	/**
	 * @param s
	 *            Short
	 * @return Byte
	 */
	public static final byte msb(short s) {
		// Shift binds tighter than &, so this is 0xFF & (s >> 8), which drops the sign bits of the
		// shift.
		return (byte) (0xFF & s >> 8);
	}
	
	/**
	 * Returns a <code>short</code> initialized to the bytes in the array.
	 * 
	 * @param msb
	 *            the byte to convert into the most significant byte of the data
	 * @param lsb
	 *            the byte to convert into the least significant byte of the data
	 * @return A <code>short</code> whose value is initialized to the bytes.
	 */
	public static final short makeWord(byte msb, byte lsb) {
		// The high byte comes first. For example, makeWord(0x12, 0x34) gives 0x1234.
		return toShort(new byte[] { msb, lsb });
	}

	/**
	 * Returns a <code>short</code> initialized to the bytes in the array.
	 * 
	 * @param array
	 *            An array of bytes, with a length >= 2. If more elements exist
	 *            than those needed to fill the data type being created, then the
	 *            least significant values are ignored.
	 * @return A <code>short</code> whose value is initialized to the bytes.
	 */
	public static final short toWord(byte[] array) {
		return toShort(array);
	}

	/**
	 * Returns an array of bytes initialized to the bytes in the <code>short</code>.
	 * 
	 * @param value
	 *            The short value to convert.
	 * @return An array of bytes containing the 2 bytes.
	 */
	public static final byte[] splitWord(short value) {
		// The result is big-endian. For example, 0x1234 gives {0x12, 0x34}.
		return toByteArray(value);
	}
	
	public static final byte getBit(int n, int k) {
	    // This returns 0 or 1, with bit 0 as the least significant bit. Java takes k modulo 32.
	    return (byte)((n >> k) & 0x1);
	}

	public static final byte getBit(short n, int k) {
	    return (byte)((n >> k) & 0x1);
	}

	/**
	 * Any nonzero val sets the bit and zero clears it.
	 */
	public static final int setBit(int n, int k, int val) {
	    if (val != 0)
	    {
	        return (n | (1 << k));
	    } 
	 
	    return n & ~(1 << k);
	}

	/**
	 * For a short, k = 15 changes the sign bit. The cast drops anything set above bit 15.
	 */
	public static final short setBit(short n, int k, int val) {
	    if (val != 0)
	    {
	        return (short)(n | (1 << k));
	    } 
	 
	    return (short)(n & ~(1 << k));
	}
	
	/**
	 * Returns an array of bytes initialized to the bytes in the <code>int</code>.
	 * 
	 * @param value
	 *            The int value to convert.
	 * @return An array of bytes containing the 4 bytes.
	 */
	public static final byte[] toByteArray(int value) {
		// Index 0 holds the most significant byte.
		byte[] array = new byte[4];
		array[0] = (byte) (0xFF & value >> 24);
		array[1] = (byte) (0xFF & value >> 16);
		array[2] = (byte) (0xFF & value >> 8);
		array[3] = (byte) (0xFF & value);
		return array;
	}

	/**
	 * Returns an array of bytes initialized to the bytes in the <code>short</code>.
	 * 
	 * @param value
	 *            The short value to convert.
	 * @return An array of bytes containing the 2 bytes.
	 */
	public static final byte[] toByteArray(short value) {
		byte[] array = new byte[2];
		array[0] = (byte) (0xFF & value >> 8);
		array[1] = (byte) (0xFF & value);
		return array;
	}

	/**
	 * Returns an array of bytes initialized to the bytes in the <code>long</code>.
	 * 
	 * @param value
	 *            The long value to convert.
	 * @return An array of bytes containing the 8 bytes.
	 */
	public static final byte[] toByteArray(long value) {
		byte[] array = new byte[8];
		array[0] = (byte) (0xFF & value >> 56);
		array[1] = (byte) (0xFF & value >> 48);
		array[2] = (byte) (0xFF & value >> 40);
		array[3] = (byte) (0xFF & value >> 32);
		array[4] = (byte) (0xFF & value >> 24);
		array[5] = (byte) (0xFF & value >> 16);
		array[6] = (byte) (0xFF & value >> 8);
		array[7] = (byte) (0xFF & value);
		return array;
	}

	/**
	 * Returns an array of bytes initialized to the bytes in the <code>float</code>.
	 * 
	 * @param value
	 *            The float value to convert.
	 * @return An array of bytes containing the 4 bytes.
	 */
	public static final byte[] toByteArray(float value) {
		// These are raw IEEE 754 bits. floatToIntBits folds every NaN into one canonical NaN.
		return toByteArray(Float.floatToIntBits(value));
	}

	/**
	 * Returns an array of bytes initialized to the bytes in the <code>double</code>.
	 * 
	 * @param value
	 *            The double value to convert.
	 * @return An array of bytes containing the 8 bytes.
	 */
	public static final byte[] toByteArray(double value) {
		return toByteArray(Double.doubleToLongBits(value));
	}

	/**
	 * Returns a <code>int</code> initialized to the bytes in the array.
	 * 
	 * @param array
	 *            An array of bytes, with a length >= 4. If more elements exist than those needed to fill the data
	 *            type being created, then the least significant values are ignored.
	 * @return A <code>int</code> whose value is initialized to the bytes.
	 */
	public static final int toInt(byte[] array) {
		// Each byte is masked so that its sign does not spread into higher bits. Only indices 0 to
		// 3 are read.
		return (array[0] & 0xFF) << 24 | (array[1] & 0xFF) << 16 | (array[2] & 0xFF) << 8 | (array[3] & 0xFF);
	}

	/**
	 * Returns a <code>short</code> initialized to the bytes in the array.
	 * 
	 * @param array
	 *            An array of bytes, with a length >= 2. If more elements exist than those needed to fill the data
	 *            type being created, then the least significant values are ignored.
	 * @return A <code>short</code> whose value is initialized to the bytes.
	 */
	public static final short toShort(byte[] array) {
		// For example, {0xFF, 0x80} gives 0xFF80, which is -128.
		return (short) (((0xFF & array[0]) << 8) | (array[1] & 0xFF));
	}

	/**
	 * Returns a <code>long</code> initialized to the bytes in the array.
	 * 
	 * @param array
	 *            An array of bytes, with a length >= 8. If more elements exist than those needed to fill the data
	 *            type being created, then the least significant values are ignored.
	 * @return A <code>long</code> whose value is initialized to the bytes.
	 */
	public static final long toLong(byte[] array) {
		// The 0xFFL mask widens each byte to long before shifting. An int would take shifts of 32
		// or more modulo 32.
		return (array[0] & 0xFFL) << 56 | (array[1] & 0xFFL) << 48 | (array[2] & 0xFFL) << 40 | (array[3] & 0xFFL) << 32
				| (array[4] & 0xFFL) << 24 | (array[5] & 0xFFL) << 16 | (array[6] & 0xFFL) << 8 | (array[7] & 0xFFL);
	}

	/**
	 * Returns a <code>float</code> initialized to the bytes in the array.
	 * 
	 * @param array
	 *            An array of bytes, with a length >= 4. If more elements exist than those needed to fill the data
	 *            type being created, then the least significant values are ignored.
	 * @return A <code>float</code> whose value is initialized to the bytes.
	 */
	public static final float toFloat(byte[] array) {
		return Float.intBitsToFloat(toInt(array));
	}

	/**
	 * Returns a <code>double</code> initialized to the bytes in the array.
	 * 
	 * @param array
	 *            An array of bytes, with a length >= 8. If more elements exist than those needed to fill the data
	 *            type being created, then the least significant values are ignored.
	 * @return A <code>double</code> whose value is initialized to the bytes.
	 */
	public static final double toDouble(byte[] array) {
		return Double.longBitsToDouble(toLong(array));
	}
	
	public static void main(String[] args) {
		byte byteValue = 0;
		short shortValue = 0;
		int intValue = 0;
		long longValue = 0;
		float floatValue = 0;
		double doubleValue = 0;
		
		System.out.println("byteValue = " + byteValue);
		System.out.println("shortValue = " + shortValue);
		System.out.println("intValue = " + intValue);
		System.out.println("longValue = " + longValue);
		System.out.println("floatValue = " + floatValue);
		System.out.println("doubleValue = " + doubleValue);
	}
	
	/**
	 * Values are kept as strings and parsed on each getter call. Non-numeric text throws
	 * NumberFormatException there, not at construction.
	 */
	public abstract static class TimingMessage {
		protected final String physicalLayer;
		protected final String transmissionDelay;
		protected final String responseDelay;
		protected final String timeout;
		protected final boolean defaultValue;

		TimingMessage(String physicalLayer, String transmissionDelay, String responseDelay, String timeout, boolean defaultValue) {
			this.physicalLayer = physicalLayer;
			this.transmissionDelay = transmissionDelay;
			this.responseDelay     = responseDelay;
			this.timeout           = timeout;
			this.defaultValue = defaultValue;
		}

		public String getPhysicalLayer() {
			return physicalLayer;
		}

		public int getTransmissionDelay() {
			return Integer.valueOf(transmissionDelay);
		}

		public int getResponseDelay() {
			return Integer.valueOf(responseDelay);
		}

		public int getTimeout() {
			return Integer.valueOf(timeout);
		}

		public boolean isDefaultValue() {
			return defaultValue;
		}

		public abstract String getMessageKey();
		public abstract int getUnitId();
	}
	
	public static final class SerialMessage extends TimingMessage {
		private final String serialPort;
		private final String unitId;
		private final String baudrate;
		private final String databits;
		private final String stopbits;
		private final String parity;

		/**
		 * This builds the same '#'-separated fields the string constructor parses. The '@' prefix
		 * is stripped again by substring(1).
		 */
		public SerialMessage(String physicalLayer, int unitId, int transmissionDelay, int responseDelay, int timeout, String serialPort, int baudrate, int databits, int stopbits, String parity) {
			this(physicalLayer, serialPort,
					new String[] {
							"@" + String.valueOf(unitId),
							String.valueOf(baudrate),
							String.valueOf(databits),
							String.valueOf(stopbits),
							parity,
							String.valueOf(transmissionDelay),
							String.valueOf(responseDelay),
							String.valueOf(timeout)});
		}

		SerialMessage(String physicalLayer, String serialPort, String message) {
			this(physicalLayer, serialPort, message.split("#"));
		}

		public SerialMessage(String physicalLayer, String serialPort, String[] message) {
			// The field order is @unit, baud, data bits, stop bits, parity, transmission delay,
			// response delay and timeout. Missing fields take defaults. A message with only the
			// unit id is flagged as default.
			super(physicalLayer, message.length>5?message[5]:"0", message.length>6?message[6]:"30", message.length>7?message[7]:"1000", message.length<2);
			this.serialPort = serialPort;
			// The first character is dropped unchecked. An empty message string throws
			// StringIndexOutOfBoundsException.
			this.unitId   = message[0].substring(1);
			this.baudrate = message.length>1?message[1]:"9600";
			this.databits = message.length>2?message[2]:"8";
			this.stopbits = message.length>3?message[3]:"1";
			this.parity   = message.length>4?message[4]:"NONE";
		}

		public String getSerialPort() {
			return serialPort;
		}

		public int getBaudrate() {
			return Integer.valueOf(baudrate);
		}

		public int getDatabits() {
			return Integer.valueOf(databits);
		}

		public int getStopbits() {
			return Integer.valueOf(stopbits);
		}

		public String getStrParity() {
			return parity;
		}

		/**
		 * ODD maps to 1 and EVEN to 2. Any other text, including NONE or lower case, maps to 0.
		 */
		public int getParity() {
			switch (parity) {
			case "ODD": return 1;
			case "EVEN": return 2;
			}
			return 0;
		}

		@Override
		public String getMessageKey() {
			// For example, "Serial/COM1/Modbus-RTU/@1#9600#8#1#NONE#0#30#1000", where
			// createCommMessage reads tokens 1 and 3. The port name must not contain '/'.
			return physicalLayer + "/" + serialPort + "/Modbus-RTU/@" + unitId + "#" + baudrate + "#" + databits + "#" + stopbits + "#" + parity + "#" + transmissionDelay + "#" + responseDelay + "#" + timeout;
		}

		@Override
		public int getUnitId() {
			return Integer.valueOf(unitId);
		}
	}

	public static final class EthernetMessage extends TimingMessage {
		private final String host;
		private final String port;
		private final String unitId;

		/**
		 * Host and port are joined with ':' and split apart again by the String[] constructor.
		 */
		public EthernetMessage(String physicalLayer, int unitId, int transmissionDelay, int responseDelay, int timeout, String ipAddress, int tcpPort) {
			this(physicalLayer, ipAddress + ":" + tcpPort,
					new String[] {
							"@" + String.valueOf(unitId),
							String.valueOf(transmissionDelay),
							String.valueOf(responseDelay),
							String.valueOf(timeout)});
		}

		EthernetMessage(String physicalLayer, String ipAddress, String message) {
			this(physicalLayer, ipAddress, message.split("#"));
		}

		public EthernetMessage(String physicalLayer, String ipAddress, String[] message) {
			// The Ethernet defaults are 0 ms for both delays and a 5000 timeout.
			super(physicalLayer, message.length>1?message[1]:"0", message.length>2?message[2]:"0", message.length>3?message[3]:"5000", message.length<2);
			// The host must not contain ':', otherwise only the part before the first ':' is kept.
			// The port defaults to 502.
			String[] address = ipAddress.split(":");
			this.host = address[0];
			this.port = address.length>1?address[1]:"502";
			this.unitId = message[0].substring(1);
		}

		public String getHost() {
			return host;
		}

		public int getTcpPort() {
			return Integer.valueOf(port);
		}

		@Override
		public String getMessageKey() {
			// For example, "Ethernet/Modbus-TCP/host:502/@1#0#0#5000", where createCommMessage
			// reads tokens 2 and 3.
			return physicalLayer + "/Modbus-TCP/" + host + ":" + port + "/@" + unitId + "#" + transmissionDelay + "#" + responseDelay + "#" + timeout;
		}

		@Override
		public int getUnitId() {
			return Integer.valueOf(unitId);
		}
	}

	public static final class UsbMessage extends TimingMessage {
		private final String unitId;

		public UsbMessage(String physicalLayer, int unitId, int transmissionDelay, int responseDelay, int timeout) {
			this(physicalLayer,
					new String[] {
							"@" + String.valueOf(unitId),
							String.valueOf(transmissionDelay),
							String.valueOf(responseDelay),
							String.valueOf(timeout)});
		}

		UsbMessage(String physicalLayer, String message) {
			this(physicalLayer, message.split("#"));
		}

		public UsbMessage(String physicalLayer, String[] message) {
			// The USB defaults are 0 for both delays and a 1000 timeout.
			super(physicalLayer, message.length>1?message[1]:"0", message.length>2?message[2]:"0", message.length>3?message[3]:"1000", message.length<2);
			this.unitId = message[0].substring(1);
		}

		@Override
		public int getUnitId() {
			return Integer.valueOf(unitId);
		}

		@Override
		public String getMessageKey() {
			// For example, "USB/@1#0#0#1000", where createCommMessage reads token 1.
			return physicalLayer + "/@" + unitId + "#" + transmissionDelay + "#" + responseDelay + "#" + timeout;
		}
	}

	/**
	 * This returns null for an unknown first segment. A key with fewer segments than its layer
	 * needs throws ArrayIndexOutOfBoundsException.
	 */
	public static TimingMessage createCommMessage(String messageKey) {
		String[] tokens = messageKey.split("/");
		switch(tokens[0]) {
		case MESSAGE_SERIAL: return new SerialMessage(tokens[0], tokens[1], tokens[3]);
		case MESSAGE_ETHERNET: return new EthernetMessage(tokens[0], tokens[2], tokens[3]);
		case MESSAGE_USB: return new UsbMessage(tokens[0], tokens[1]);
		}
		return null;
	}
}
