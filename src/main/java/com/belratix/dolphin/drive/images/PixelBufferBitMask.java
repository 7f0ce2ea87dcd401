/*
 * A one-bit-per-pixel mask stored most significant bit first. create() sizes the byte array from
 * width and height, setPixel indexes bits by y * width + x with rows counted from the top, and
 * getPixel counts rows from the bottom.
 */
package com.belratix.dolphin.drive.images;

import java.util.Arrays;

public class PixelBufferBitMask
{
	// Store the Color Mask
	byte[]      mask;

	// Pixel Width and Height
	public int     width; 
	public int     height; 

	// Size in Bytes 
	int     size;   
	
	/**
	 * Takes width, height and size from copy and allocates a new array of copy.size bytes; if copy
	 * is null or has no mask, nothing changes.
	 */
	public void set( PixelBufferBitMask copy )
	{
		if( copy != null )
		{
			if( copy.mask != null )
			{
				this.width = copy.width;
				this.height = copy.height;
				this.size = copy.size;
				if( size >= 0 ) {
					this.mask = new byte[ this.size ];
					System.arraycopy( copy.mask, 0, this.mask, 0, this.size);
				}
			}
		}
	}

	public synchronized void create( int width, int height ) 
	{
		// Reserves width / 8 + 1 bytes per row and at least one row; width 20 and height 10 give 3
		// * 10 = 30 bytes.
		int w = (width / 8 + 1 );
		int h = (height < 1 ? 1 : height );
		
		this.width = width;
		this.height = height;
		this.size = ((
				(w < 1 ? 1 : w) * 8 / 8) * h);
		
		// retain bytes for mask
		mask = new byte[ this.size ];

		Arrays.fill(mask,(byte)0);
	}

	public void reset() 
	{
		// reset the mask image
		width = 0;
		height = 0;
		size = 0;
		mask = null;
	}

	private static void setBit( byte[] data, int pos, int val )
	{
		int posByte = pos/8; 
		int posBit = pos%8;
		byte oldByte = data[posByte];
		// The mask 0xFF7F >> posBit clears the chosen bit from the top: posBit 0 clears 0x80 and
		// posBit 1 clears 0x40, before the new value is ORed in at the same place.
		oldByte = (byte) (((0xFF7F>>posBit) & oldByte) & 0xFF);
		byte newByte = (byte) ((val<<(8-(posBit+1))) | oldByte);
		data[posByte] = newByte;
	}

	public void setPixel(int x, int y, boolean on) 
	{
		if( mask == null || x < 0 || y < 0 || x >= width || y >= height ) 
			return;
		
		int value = 0;
		if( on ) 
			value = 1;
		
		// Set the bit into the data mask
		setBit( mask, y * width + x, value );  
	}

	public boolean getPixel( int x, int y ) 
	{
		boolean on = false;
		if( mask == null || x < 0 || y < 0 || x >= width || y >= height ) {
			return on;
		}
		
		// Flips y so that row 0 is the bottom row; the bit index is then split into a byte (>> 3)
		// and a bit within it (& 7).
		int row = height - 1 - y;
		int byte_pos = (row * width + x) >> 3;
		int bit_pos  = (row * width + x) & 0x7;
		if( ((mask[byte_pos] >> (8 - (bit_pos + 1))) & 0x1) != 0 ) {
			on = true;
		}
		return on;
	}
	
	public byte[] mask()
	{
		return mask;
	}
	
	public int size()
	{
		return size;
	}
}
