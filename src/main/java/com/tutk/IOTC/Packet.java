/*
 * Reads and writes four-byte little-endian ints, lowest byte first, as used in IO control
 * payloads.
 */
package com.tutk.IOTC;

/**
 * Little-endian conversions for IO control payloads.
 */
public class Packet {
	public static int byteArrayToInt_Little(byte[] b) {
		return byteArrayToInt_Little(b, 0);
	}

	public static int byteArrayToInt_Little(byte[] b, int from) {
		// Masking with 0xFF stops sign extension: the bytes 01 00 00 80 give 0x80000001.
		return (b[from] & 0xFF) | (b[from + 1] & 0xFF) << 8 | (b[from + 2] & 0xFF) << 16 | (b[from + 3] & 0xFF) << 24;
	}

	public static byte[] intToByteArray_Little(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}
}
