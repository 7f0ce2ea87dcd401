/*
 * Tests reading S8i image files. The s8i helper writes a little-endian file into a temporary
 * folder: a header, the pixel bytes, then a row mask block. Each test reads the file back through
 * PixelBuffer.readS8iFromFile and checks three things: which pixel array the format byte selects,
 * the rect filled into the passed header, and the mask filled into the passed mask object.
 */
package com.belratix.dolphin.drive.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class PixelBufferTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * An S8i file: format byte, colour format, 7 spare bytes, bpp, rect, pixels, then a mask of
	 * (width / 8 + 1) bytes per row.
	 */
	private String s8i(int fileFormat, int bpp, int width, int height, byte[] pixels, byte[] mask) throws IOException {
		// The 32 header bytes are 1 format byte, 4 for the colour format, 7 spare, 4 for bpp and
		// 16 for the four rect floats; the 12 bytes cover the mask block's three ints.
		ByteBuffer b = ByteBuffer.allocate(32 + pixels.length + 12 + mask.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) fileFormat).putInt(PixelBuffer.PB_RGBA).put(new byte[7]).putInt(bpp);
		b.putFloat(0).putFloat(0).putFloat(width).putFloat(height);
		b.put(pixels);
		// The mask block follows the pixels directly; its length int counts bytes, e.g. 1 for one
		// row of width 2 (2 / 8 + 1).
		b.putInt(mask.length).putInt(width).putInt(height).put(mask);
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
		return file.getPath();
	}

	@Test
	public void readsSixteenAndThirtyTwoBitImagesWithTheirMask() throws IOException {
		PixelBuffer.Header header = new PixelBuffer.Header();
		PixelBufferBitMask mask = new PixelBufferBitMask();
		// two little-endian 4_4_4_4 pixels
		String path = s8i(PixelBuffer.S8i_16_BIT, 16, 2, 1, new byte[] { 0x34, 0x12, 0x0F, (byte) 0xF0 }, new byte[] { (byte) 0x80 });
		// Pixel bytes 0x34, 0x12 read as little-endian give the short 0x1234.
		RawPixelData data = PixelBuffer.readS8iFromFile(path, mask, header);

		assertFalse(data.is32Bit());
		assertEquals(2, data.length());
		assertArrayEquals(new short[] { 0x1234, (short) 0xF00F }, data.pixel16Data);
		assertEquals(2, header.rect.width, 0);
		assertEquals(1, header.rect.height, 0);
		assertEquals(2, mask.width);
		assertArrayEquals(new byte[] { (byte) 0x80 }, mask.mask());

		// The same mask and header objects are passed again, so this read refills them.
		path = s8i(PixelBuffer.S8i_32_BIT, 32, 1, 1, new byte[] { 1, 2, 3, 4 }, new byte[] { 0 });
		data = PixelBuffer.readS8iFromFile(path, mask, header);
		assertTrue(data.is32Bit());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, data.pixel32Data);
		assertEquals(4, data.length());
	}

	@Test
	public void unknownFileFormatGivesNoPixels() throws IOException {
		// A format byte the reader does not handle yields null instead of pixel data.
		String path = s8i(3, 16, 1, 1, new byte[] { 0, 0 }, new byte[] { 0 });
		assertNull(PixelBuffer.readS8iFromFile(path, new PixelBufferBitMask(), new PixelBuffer.Header()));
	}
}
