/*
 * A PixelBuffer that owns an OpenGL texture name and uploads its pixels to it. use() is the entry
 * point: with no texture it either uploads the held pixelStore or queues this texture with
 * TextureManager, otherwise it binds the existing texture, and in every case it stamps
 * lastUsedTime. sendImageToGraphicsCard generates a name and sets wrap and filter parameters, then
 * updateGraphicsCardImage picks the GL pixel type from color_type, bpp and the data width. unload
 * and finalize free the GL name, and unload also drops the local copy.
 */
package com.belratix.dolphin.drive.images;

import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.TextureManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class Texture extends PixelBuffer
{	
	/**
	 * Direct buffers in native byte order, sized for 12 and 8 floats and shared by every Texture
	 * through the static fields below.
	 */
	private static final ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 4 * 3);
    private static final ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
    private static final FloatBuffer verticesBuffer;
    private static final FloatBuffer texCoordsBuffer;
    
	public RawPixelData pixelStore;
	public long lastUsedTime;
	public long memoryUsed;
	
    static {
        vbb.order(ByteOrder.nativeOrder());
        verticesBuffer = vbb.asFloatBuffer();
        verticesBuffer.position(0);
        
        tbb.order(ByteOrder.nativeOrder());
        texCoordsBuffer = tbb.asFloatBuffer();
        texCoordsBuffer.position(0);
    }

	// Texture ID
	public int 	texID         = 0;
	
	/**
	 * When this is false, unload() keeps both the GL texture and the local copy.
	 */
	public boolean 	shouldGC = true;
	
	public boolean   showingLoadingTexture = false;
	public int         loadPriority;

	public boolean 	tiled;
	
	public static final int COLOR_FULL   = 0;
	public static final int COLOR_16_BIT = 1;	
	
	public int color_type;


	// Constructor and De-constructor
	public Texture() 
	{
		super();
	}

	public Texture(String filename, boolean tiled) 
	{
		super();
		this.filePath = filename;
		this.tiled = tiled;
	}

	public void unload() 
	{
		// Does nothing while the texture waits in the manager's load queue; after that it frees
		// only when shouldGC is set and the texture was uploaded or has never been used.
		if( TextureManager.instance.textureIsQueued(this) ) return;
		
		if( shouldGC && (texID != 0 || lastUsedTime == 0 ) ) 
		{
			freeGraphicsCardImage();
			freeLocalCopy();
		}
	}

	@Override
	public void finalize() 
	{
		// Frees only the GL name; the pixel copy is left to normal collection.
		freeGraphicsCardImage();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void setColorType(int t)
	{
		color_type = t;
	}

	// Drop the local pixel copy and the mask
	public void freeLocalCopy() 
	{
		if (pixelStore != null) {
			// Clears the arrays inside the store as well as the reference, so any other holder of
			// the same RawPixelData also loses the pixels.
			pixelStore.pixel16Data = null;
			pixelStore.pixel32Data = null;
		}
		pixelStore = null;
		mask.reset();
	}

	public void freeGraphicsCardImage() 
	{
		if(texID != 0)
		{
			// GL deletes names through an IntBuffer, so the single name is wrapped; texID returns
			// to 0 so that the next use() reloads.
			int[] texBuff = new int[1];
	    	texBuff[0] = texID;
	    	IntBuffer buffer = IntBuffer.wrap(texBuff);
			GLWrapper.gl.glDeleteTextures( 1, buffer );
			texID = 0;
		}
	}

	public void createAndSendS8iTexture( RawPixelData image_data, PixelBufferBitMask mask, Header header )
	{
		// Copies the mask and header first, because the upload reads width, height and bpp from
		// this.header; color_type is forced to the 16-bit path.
		this.mask.set(mask);
		this.header.set(header);
		color_type = COLOR_16_BIT;
		sendImageToGraphicsCard( image_data );
	}

	public boolean use() 
	{
		if( texID == 0 ) 
		{
			if( pixelStore == null )	
			{
				// With nothing uploaded and no local pixels, the load is queued and use() returns
				// false for this frame.
				TextureManager.instance.queueTextureForLoading( this );
			}
			else
			{
				// The upload binds the new texture itself, and pixelStore is dropped afterwards so
				// the pixels are sent only once.
				sendImageToGraphicsCard( pixelStore );
				pixelStore = null;
			}
		} 
		else 
		{
			GLWrapper.gl.glBindTexture(GLWrapper.gl.GL_TEXTURE_2D, texID);
		}
		lastUsedTime = System.currentTimeMillis();
		return texID != 0;
	}

	private void sendFullColorPixelDataToCard( RawPixelData data, int internal_format ) 
	{
		if (data.is32Bit()) 
		{
			ByteBuffer imageBuffer = ByteBuffer.wrap(data.pixel32Data);
			GLWrapper.gl.glTexImage2D(GLWrapper.gl.GL_TEXTURE_2D, 0, internal_format, (int) header.rect.width, (int) header.rect.height,
					0, internal_format, GLWrapper.gl.GL_UNSIGNED_BYTE, imageBuffer);
			// The array is released once GL has taken the data.
			data.pixel32Data = null;
		} 
		else
		{
			// Direct storage in native order backs the ShortBuffer view that the 16-bit data is
			// copied into before upload.
			ByteBuffer byteBuff = ByteBuffer.allocateDirect(16 * data.length()).order(ByteOrder.nativeOrder());
			
			ShortBuffer imageBuffer = byteBuff.asShortBuffer();
			imageBuffer.put(data.pixel16Data);
			imageBuffer.position(0);

			GLWrapper.gl.glTexImage2D( GLWrapper.gl.GL_TEXTURE_2D, 0, internal_format, (int) header.rect.width, (int) header.rect.height, 0, internal_format, GLWrapper.gl.GL_UNSIGNED_SHORT, imageBuffer );
			
			data.pixel16Data = null;
			byteBuff.clear();
		}
	}

	public int getWidth() 
	{
		return (int) header.rect.width;
	}

	public int getHeight() 
	{
		return (int) header.rect.height;
	}

	private void updateGraphicsCardImage(RawPixelData pixel_buffer) 
	{
		if( GLWrapper.gl == null || pixel_buffer == null) return;
		
		// Textures with 24 bits per pixel upload as RGB; every other bpp uploads as RGBA.
		int internal_format = GLWrapper.gl.GL_RGBA;
		if( header.bpp == 24 ) internal_format = GLWrapper.gl.GL_RGB;
		
		// Using Texture 2D
		GLWrapper.gl.glEnable(GLWrapper.gl.GL_TEXTURE_2D);
		GLWrapper.gl.glBindTexture(GLWrapper.gl.GL_TEXTURE_2D, texID);

		switch (color_type) 
		{
			case COLOR_16_BIT:
				// Even in the 16-bit path, 32-bit data goes up as unsigned bytes, and memoryUsed
				// counts the array length, doubled when bpp is not 24.
				if (pixel_buffer.is32Bit()) 
				{
					ByteBuffer imageBuffer = ByteBuffer.wrap(pixel_buffer.pixel32Data);
					if(header.bpp == 24) 
					{
						GLWrapper.gl.glTexImage2D( GLWrapper.gl.GL_TEXTURE_2D, 0, internal_format, (int) header.rect.width, (int) header.rect.height, 0, internal_format, GLWrapper.gl.GL_UNSIGNED_BYTE, imageBuffer);
						memoryUsed = pixel_buffer.pixel32Data.length;
					}
					else
					{
						GLWrapper.gl.glTexImage2D( GLWrapper.gl.GL_TEXTURE_2D, 0, internal_format, (int) header.rect.width, (int) header.rect.height, 0, internal_format, GLWrapper.gl.GL_UNSIGNED_BYTE, imageBuffer );
						memoryUsed = pixel_buffer.pixel32Data.length*2;
					}
				} 
				else 
				{
					// 16-bit data is packed 5-6-5 for 24 bpp and 4-4-4-4 otherwise, to match the
					// RGB or RGBA format chosen above.
					ShortBuffer imageBuffer = ShortBuffer.wrap(pixel_buffer.pixel16Data);
					if(header.bpp == 24) {
						GLWrapper.gl.glTexImage2D( GLWrapper.gl.GL_TEXTURE_2D, 0, internal_format, (int) header.rect.width, (int) header.rect.height, 0, internal_format, GLWrapper.gl.GL_UNSIGNED_SHORT_5_6_5, imageBuffer  );
					}
					else
					{	
						GLWrapper.gl.glTexImage2D(GLWrapper.gl.GL_TEXTURE_2D, 0, internal_format, (int) header.rect.width, (int) header.rect.height, 0, internal_format, GLWrapper.gl.GL_UNSIGNED_SHORT_4_4_4_4, imageBuffer);
					}
				}
				break;
			default :
				// Any other color_type goes through sendFullColorPixelDataToCard, and memoryUsed
				// is left as it was.
				sendFullColorPixelDataToCard( pixel_buffer, internal_format );
		}
	}

	private void sendImageToGraphicsCard(RawPixelData pixel_buffer) {
		if(GLWrapper.gl == null || pixel_buffer == null) return;
		
		// Get the Texture ID
		int[] tempInt = new int[1];
		tempInt[0]=texID;
		ByteBuffer theBytes = ByteBuffer.allocateDirect(4);
		theBytes.asIntBuffer();
		IntBuffer tempIntBuffer = IntBuffer.wrap(tempInt);
		// glGenTextures writes a fresh name into tempInt, so the previous texID is replaced rather
		// than reused.
		GLWrapper.gl.glGenTextures(1, tempIntBuffer);
		texID = tempInt[0];

		// Using Texture 2D
		GLWrapper.gl.glEnable(GLWrapper.gl.GL_TEXTURE_2D);
		GLWrapper.gl.glBindTexture(GLWrapper.gl.GL_TEXTURE_2D, texID);
		// Parameters and pixels are sent only when the name is a valid texture; otherwise texID
		// keeps the generated value and nothing is uploaded.
		if (GLWrapper.gl.glIsTexture(texID) && texID != 0) 
		{
			// Set up Texture Parameters
			if (tiled) 
			{
				// Tiled textures repeat so that coordinates outside 0 to 1 wrap around; other
				// textures clamp to their edge pixels.
				GLWrapper.gl.glTexParameterf(GLWrapper.gl.GL_TEXTURE_2D, GLWrapper.gl.GL_TEXTURE_WRAP_S, GLWrapper.gl.GL_REPEAT);
				GLWrapper.gl.glTexParameterf(GLWrapper.gl.GL_TEXTURE_2D, GLWrapper.gl.GL_TEXTURE_WRAP_T, GLWrapper.gl.GL_REPEAT);

			} 
			else 
			{
				GLWrapper.gl.glTexParameterf(GLWrapper.gl.GL_TEXTURE_2D, GLWrapper.gl.GL_TEXTURE_WRAP_S, GLWrapper.gl.GL_CLAMP_TO_EDGE);
				GLWrapper.gl.glTexParameterf(GLWrapper.gl.GL_TEXTURE_2D, GLWrapper.gl.GL_TEXTURE_WRAP_T, GLWrapper.gl.GL_CLAMP_TO_EDGE);
			}

			// Linear filtering without mipmaps, for both minification and magnification.
			GLWrapper.gl.glTexParameterf(GLWrapper.gl.GL_TEXTURE_2D, GLWrapper.gl.GL_TEXTURE_MIN_FILTER, GLWrapper.gl.GL_LINEAR);
			GLWrapper.gl.glTexParameterf(GLWrapper.gl.GL_TEXTURE_2D, GLWrapper.gl.GL_TEXTURE_MAG_FILTER, GLWrapper.gl.GL_LINEAR);

			// Send the Image Data to the Graphics Card
			updateGraphicsCardImage(pixel_buffer);
		}
	}
}
