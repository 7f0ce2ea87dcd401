/*
 * Loads S8i image data. The static readers open a JFile from a resource, a cached download or a
 * path, then hand it to readS8iFromFileStream. That method fills the caller's Header and
 * PixelBufferBitMask in place and returns the pixels, or null when a read fails or memory runs
 * out. Instances hold a file path, a header and a mask for subclasses such as Texture.
 */
package com.belratix.dolphin.drive.images;

import android.util.Log;

import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.drive.JFile;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Rect;

import java.io.IOException;

// Reads S8i images: a small header, raw 16 or 32 bit pixel data and an optional bit mask.

public class PixelBuffer {
	
	// Pixel Buffer Color Channels
	public static final int 	    PB_RGB   = 0x1907;			
	public static final int         PB_RGBA  = 0x1908;
	
	// File Header Descriptions
	public static final int 	    S8i_16_BIT	= 0x01;
	public static final int 	    S8i_32_BIT	= 0x02;	
	
	// File Info
	public String     filePath;
	
	
	

		
	/**
	 * Describes one image; the width and height of rect give the pixel size used for the data
	 * arrays.
	 */
	public static class Header
	{
		public Rect rect;

		int     	     file_format; // S8i_16_BIT or S8i_32_BIT
		long    	     size;        
		long    	     format;      // RGB or RGBA
		long    	     bpp;   
		
		public Header()
		{
			rect = new Rect();
		}
		
		/**
		 * A null other leaves every field as it was.
		 */
		public void set( Header other )
		{
			if( other != null ) {
				this.file_format = other.file_format;
				this.size = other.size;
				this.format = other.format;
				this.bpp = other.bpp;
				rect.set( other.rect );
			}
		}
	
		/**
		 * Reads in stream order: file_format byte, format int, seven skipped bytes, bpp int, then
		 * the rect x, y, width and height as floats; size is not read here.
		 */
		void readFromJFile( JFile file ) throws IOException
	    {
	        file_format = file.readByte();
	        
	        format = file.readInt();
	        
	        // These seven bytes are read and discarded so that bpp and the rectangle start at the
	        // right offsets.
	        file.readByte();
	        file.readByte();
	        file.readByte();
	        file.readByte();
	        file.readByte();
	        file.readByte();
	        file.readByte();
	        
	        bpp  = file.readInt(); 
	        rect.x = file.readFloat();
	        rect.y = file.readFloat();
	        rect.width  = file.readFloat();
	        rect.height = file.readFloat();
	    }
		
		void reset()
		{
			file_format = 0;
			size = 0;
		    format = 0;
		    bpp = 0;
		    rect.x = 0; rect.y = 0;
		    rect.width = 0;
		    rect.height = 0;
		}

	}		
	public Header header = new Header();
	
	// Image Mask Data
	public PixelBufferBitMask mask      = new PixelBufferBitMask();
	
	
	protected boolean   unloadable = false;
	public boolean   unloaded = false; 
	
	
	public PixelBufferBitMask getMask()
	{
		return mask;
	}
	
	
	public String getFilePath()
	{
		return filePath;
	}
	
	/**
	 * Only 32 bits per pixel selects RGBA; every other value, 24 and 16 included, selects RGB.
	 */
	public void setPixelFormat( int pbpp )
	{
		header.bpp = pbpp;
	    switch( (int)header.bpp ) {
	      case 32:
	          header.format = PB_RGBA; break;
	      default:
	          header.format = PB_RGB;
	          break;
	    }
	}
	
	public PixelBuffer() 
	{
	}
	
	static public RawPixelData readS8iFromResource( String imageName, PixelBufferBitMask mask, Header header ) 
	{	
		RawPixelData pdata = null;
		
		JFile file = new JFile();
		// Tries the packaged resource first and falls back to a cached download of the same name;
		// if neither opens, the method returns null.
		if( file.openFromResource(imageName) || file.openFromCachedDownload(imageName) )
		{	
			pdata = readS8iFromFileStream( file, mask, header );
		}
		return pdata;
	}
	
	static public RawPixelData readS8iFromFile( String imageFile, PixelBufferBitMask mask, Header header )
	{
		RawPixelData pdata = null;
		
		JFile file = new JFile();
		if( file.openFromFile(imageFile))
		{	
			pdata = readS8iFromFileStream( file, mask, header );
		}
		return pdata;
	}
	private static RawPixelData readS8iFromFileStream( JFile file, PixelBufferBitMask mask, Header header ) 
	{	
		
		RawPixelData pdata = null;	        
	    
		if( file == null ) 
	        return pdata;

	    try 
	    {
	    	
	        pdata = new RawPixelData(); 

	        //read the header in
	        header.readFromJFile( file );
	        
	        // Width and height are truncated to int; 16-bit images take one short per pixel and
	        // 32-bit images four bytes, so a 64 by 32 image reads 2048 shorts or 8192 bytes.
	        switch( header.file_format )
	        {
	            case S8i_16_BIT:
	                {
	            		long pixel_size = (int)header.rect.width * (int)header.rect.height; 
	            		pdata.pixel16Data = new short[(int) pixel_size];
	            	    if( pdata != null ){
	            	    	
	            	        file.readShorts( pdata.pixel16Data );
	            	    }
	                }
	                break;
	            case S8i_32_BIT:
	                {
	                	long pixel_size = (int)header.rect.width * (int)header.rect.height; 
	                	pdata.pixel32Data = new byte[ (int) pixel_size * 4];
	                    if( pdata != null ) {

	                        file.readBytes( pdata.pixel32Data );
	                    }
	                }
	                break;
	            default:
	            	// An unknown format drops the pixel data, yet the mask below is still read
	            	// from the stream.
	            	pdata = null;
	        }

	        // The mask follows the pixels as size, width and height ints, then bytes that fill the
	        // array create() allocates; that array is sized from width and height, not from the
	        // stored size.
	        if( mask != null )
	        {
	        	// Holds the mask's lock while filling it, so code synchronized on the same mask
	        	// does not see it half read.
	        	synchronized (mask) 
	        	{
		            mask.size = file.readInt();

		            mask.width = file.readInt();
		            mask.height = file.readInt();

		            if(mask.width > 0 && mask.height > 0)
		            {
		            	mask.create( mask.width, mask.height );
		            	file.readBytes( mask.mask() );
		            }
		            else
		            {
		            	Log.d("opengl", "PixelBuffer.readS8iFromFileStream: mask had a bad width or height! (" + file.path() + "[" + mask.width + ", " + mask.height + "])" );
		            }
				} 
	        }
	        
	    } catch( java.lang.OutOfMemoryError error ) 
	    {
	    	// When memory runs out, this clears the image cache and has the texture manager
	    	// collect unused textures before asking the JVM to collect, and the method returns
	    	// null.
	    	ImageUtil.drainImageCache();
			TextureManager.instance.garbageCollect();
	    	error.printStackTrace();
	        pdata = null;
			java.lang.System.gc();
	    } catch (IOException e) {
	        pdata = null;
	    } finally {
	        // The file is closed on every path, and any error from closing is ignored.
	        try {
	            file.close();
	        } catch (Exception e) {
	        }
	    }

	    return pdata;
	}
}
