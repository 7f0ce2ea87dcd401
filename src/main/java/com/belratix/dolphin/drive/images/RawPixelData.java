package com.belratix.dolphin.drive.images;

/**
 * Pixels read from an S8i file: 16-bit values (pixel16Data) or RGBA bytes (pixel32Data).
 */
public class RawPixelData {
	public short[] pixel16Data;
	public byte[] pixel32Data;

	public boolean is32Bit() {
		return pixel32Data != null;
	}

	/**
	 * Number of values held: shorts for 16-bit data, bytes for 32-bit data.
	 */
	public int length() {
		if (pixel32Data != null) {
			return pixel32Data.length;
		}
		return pixel16Data != null ? pixel16Data.length : 0;
	}
}
