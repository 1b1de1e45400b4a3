package com.fennolio.jsol.common;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class Util {
	// Utility methods.
	
	public static Util util = new Util();
	
	/**
	 * <p>
	 * <center>
	 * Method Name: byteToHexString
	 * </center>
	 * </p>
	 * Converts a byte to hexadecimal string.
	 * 
	 * <p><b>Description: </b></p>
	 * @param data byte to convert to hex string.
	 * @return Converted data to hex string.
	 */
	public static String byteToHexString(byte data) {
		StringBuilder buf = new StringBuilder();
		// Values below 16 get a leading zero, so each byte gives exactly two hex digits. For
		// example, 0x0a gives "0a".
		if((data & 0x0ff) < 16)
			buf.append("0");
		buf.append(Integer.toHexString(0x0ff & data));
		return buf.toString().toLowerCase();
	}

	/**
	 * <p>
	 * <center>
	 * Method Name: bytesToHexString
	 * </center>
	 * </p>
	 * Converts a byte array to hexadecimal string.
	 * 
	 * <p><b>Description: </b></p>
	 * @param buffer byte array to convert to hex string.
	 * @return Converted data to hex string.
	 */
	public static String bytesToHexString(byte[] buffer) {
		// Null and empty arrays are rejected with IllegalArgumentException rather than returning
		// an empty string.
		if (buffer == null || buffer.length < 1)
			throw new IllegalArgumentException("This byte array must not be null or empty");
		StringBuilder buf = new StringBuilder();
		for (int ix = 0; ix < buffer.length; ++ix) {
			if((buffer[ix] & 0x0ff) < 16)
				buf.append("0");
			buf.append(Integer.toHexString(0x0ff & buffer[ix]));
		}
		return buf.toString().toLowerCase();
	}

	/**
	 * <p>
	 * <center>
	 * Method Name: toByteArray
	 * </center>
	 * </p>
	 * Converts a hex string to a byte array.
	 * 
	 * <p><b>Description: </b></p>
	 * @param hexString Hex string to convert.
	 * @return Converted data.
	 */
	public static byte[] toByteArray(String hexString) {
		// Two characters are read per byte and an odd trailing character is ignored. For example,
		// "abc" gives one byte, 0xab.
		hexString = hexString.toLowerCase();
		byte[] buffer = new byte[hexString.length()/2];
		int charIndex = 0;
		for (int i = 0; i < buffer.length; ++i) {
			byte temp = 0;
			byte b = (byte) (Character.digit(hexString.charAt(charIndex++), 16) & 0x0ff);
			temp = (byte) (b<<4 | temp);
			b = (byte) (Character.digit(hexString.charAt(charIndex++), 16) & 0x0ff);
			temp = (byte) (b | temp);
			buffer[i] = temp;
		}
		return buffer;
	}

	/**
	 * <p>
	 * <center>
	 * Method Name: combineByteArray
	 * </center>
	 * </p>
	 * This method combines two or more byte array to one byte array.
	 * 
	 * <p><b>Description: </b></p>
	 * @param byteArray Byte arrays to combine.
	 * @return Combined byte array.
	 */
	public static byte[]  combineByteArray(byte[]... byteArray) {
		// Arrays are joined in argument order. A null element throws NullPointerException before
		// anything is copied.
		int length = 0;
		for (byte[] bytes : byteArray)
			length += bytes.length;
		byte[] value = new byte[length];
		int index = 0;
		for (byte[] bytes : byteArray) {
			System.arraycopy(bytes, 0, value, index, bytes.length);
			index += bytes.length;
		}
		return value;
	}
	/**
	 * 
	 * <p>
	 * <center>
	 * Method Name: combineByte
	 * </center>
	 * </p>
	 * This method combines two or more byte value to one byte array.
	 * 
	 * <p><b>Description: </b></p>
	 *
	 * @param byteValue
	 * @return
	 */
	public static byte[]  combineByte(byte... byteValue) {
		// Returns the varargs array itself, holding the given bytes in order.
		return byteValue;
	}
/**Reverse a byte array.
 * 
 * @param data Byte array to reverse.
 * @return Revered data.
 */
	public static byte[] reverseByteArray(byte[] data) {
		// Builds a new array, so the input is left unchanged.
		byte[] tData = new byte[data.length];
		for(int i=0;i<data.length;i++){ 
			tData[i] =data[data.length - i - 1];
		}
		return tData;
	}
	/**
	 * Converts a int to a byte array.
	 * 
	 * @param data int to convert.
	 * @return Converted data.
	 */
	public static byte[] intToByteArray (int data) {
		// ByteBuffer defaults to big-endian, so 1 becomes {0x00, 0x00, 0x00, 0x01}.
		byte[] value = new byte[4];
	    ByteBuffer buf = ByteBuffer.wrap(value);
	    buf.putInt(data);
	    return value;
	}
	/**
	 * Converts a long to a byte array.
	 * 
	 * @param data long to convert.
	 * @return Converted data.
	 */
	public static byte[] longToByteArray (long data) {
		byte[] value = new byte[8];
		ByteBuffer buf = ByteBuffer.wrap(value);
		buf.putLong(data);
		return value;
	}
	/**
	 * Converts a byte array to a long.
	 * 
	 * @param data byte array to convert.
	 * @return Converted data.
	 */
	public static long byteArrayToLong(byte[] data) { 
		// Reads the first 8 bytes big-endian. Extra bytes are ignored, and fewer than 8 throw
		// BufferUnderflowException.
		return ByteBuffer.wrap(data).getLong();
	}
	
	/**
	 * Converts a byte array to a  integer.
	 * 
	 * @param data byte array to convert.
	 * @return Converted data.
	 */
	public static int byteArrayToInt(byte[] data) {
		// Reads the first 4 bytes big-endian. Extra bytes are ignored, and fewer than 4 throw
		// BufferUnderflowException.
		return ByteBuffer.wrap(data).getInt();
		}
	/**
	 * Generates a random 16 byte array.
	 * 
	 * @return byte[] generated 16 byte array.
	 */
	public static byte[] random16ByteArray() {
		SecureRandom rand = new SecureRandom();
		byte[] randomBytes = new byte[16];
		rand.nextBytes(randomBytes);
		return randomBytes;
	}
	/**
	 * Generates a random 4 byte array.
	 * 
	 * @return byte[] generated 4 byte array.
	 */
	public static byte[] random4ByteArray() {
		SecureRandom rand = new SecureRandom();
		byte[] randomBytes = new byte[4];
		rand.nextBytes(randomBytes);
		return randomBytes;
	}
	/**
	 * Generates a check sum for a given array.
	 * 
	 * @param array array to find check sum.
	 * @return byte check sum.
	 */
	public static byte getCheckSum(byte[] array) {
		// Two's-complement checksum: the array's byte sum plus the result wraps to zero. For
		// example, {0x01, 0x02} sums to 3 and gives 0xfd.
		int sum = 0;
		for (byte b : array)
			sum += b;
		return (byte) (sum * -1);
	}
	/**
	 * Inserts a byte to first location of given array.
	 * 
	 * @param data byte to insert
	 * @param array1 array to insert byte 
	 * @return byte[] byte array have inserted byte.
	 */

	public static byte[] insertByteToByteArrayFirst (byte data, byte[] array1) {
		// Returns a new array one byte longer, with the input copied after index 0.
		byte[] value = new byte[array1.length + 1];
		value[0] = data;
		for(int i=0;i<array1.length;i++)
			value[i+1] = array1[i];
	    return value;
	}
	/**
	 * Inserts a byte to last location of given array.
	 * 
	 * @param data byte to insert
	 * @param array1 array to insert byte 
	 * @return byte[] byte array have inserted byte.
	 */
	public static byte[] insertByteToByteArrayLast (byte data, byte[] array1) {
		byte[] value = new byte[array1.length + 1];
		for(int i=0;i<array1.length;i++)
			value[i] = array1[i];
		value[array1.length] = data;
	    return value;
	}
	
	/**
	 * Display data in readable format.
	 * 
	 * @param array data to show.
	 */
	public static void showPacketData(byte[] array) {
		for (int i = 0; i < array.length; ++i) {
			// Starts a new line every 16 bytes and adds an extra gap after the eighth. There is no
			// break before the first byte.
			if ((i % 16) == 0 && i != 0)
				System.out.print("\n" +  byteToHexString(array[i]) + " ");
			else if ((i % 8) == 0 && i != 0)
				System.out.print("  " +  byteToHexString(array[i]) + " ");
			else
				System.out.print(byteToHexString(array[i]) + " ");
		}
		System.out.println();
	}
	
	/**
	 * 
	 * <p>
	 * <center>
	 * Method Name: showData
	 * </center>
	 * </p>
	 * This method is to show data in Stringbuffer
	 * <p><b>Description: </b></p>
	 *
	 * @param data
	 */
	public static void showData(StringBuffer data) {
		System.out.print(data.toString());
	}
}
