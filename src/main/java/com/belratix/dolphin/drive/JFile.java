package com.belratix.dolphin.drive;

import android.util.Log;

import com.belratix.base.RootAppBase;
import com.belratix.base.util.DownloadManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * JFile class is used for proper handling with
 * Java resource file in Android platform.
 *
 */
public class JFile
{
    /**
     * Stays null until an open method succeeds and again after close(); readByte() called while
     * null throws, while the catching readers return 0 or leave arrays untouched.
     */
    private DataInputStream realReader = null;
    private String          filePath;

    /**
     * Opens a resource file embedded into the application as asset
     * with specified name. Files split into several parts are read
     * as one sequential stream.
     *
     * @param path file path to be opened
     */
    public boolean openFromResource(String path)
    {
        // Recorded before the lookup, so path() reports the requested path even when opening
        // fails.
        filePath = path;
        // Only the part after the last '/' and before any '?' is matched, e.g.
        // "models/tree.obj?v=2" becomes "tree.obj".
        String subPath = extractFileName(path);
        try
        {
            // Every bundled file whose name starts with that name counts as one part, read in list
            // order.
            List<String> assetsList = DownloadManager.instance().getBundleFilesWithPrefix(subPath);

            if (assetsList.size() == 0)
            {
                return false;
            }
            else if (assetsList.size() == 1)
            {
                openFromInputStream(RootAppBase.instance().getAssets().open(assetsList.get(0)));
            }
            else
            {
                Vector<InputStream> streams = new Vector<InputStream>();
                for (String assetFile : assetsList)
                {
                    streams.add(RootAppBase.instance().getAssets().open(assetFile));
                }
                Enumeration<InputStream> enu = streams.elements();
                // The parts are read back to back as one stream; closing the reader closes the
                // parts not yet exhausted.
                SequenceInputStream sis = new SequenceInputStream(enu);
                openFromInputStream(sis);
            }


            return true;
        }
        catch (IOException e)
        {
            String msg = "An exception occured while opening Assets file " + subPath + ": " + e.toString();
            Log.d("Storm8", msg);
            return false;
        }
    }

    /**
     * Any failure, including no cached copy, yields false; openFromFile then replaces filePath
     * with the cached file's path.
     */
    public boolean openFromCachedDownload(String filePath)
    {
        this.filePath = filePath;
        try
        {
            String fis = DownloadManager.instance().getCachedFile(filePath);
            return openFromFile(fis);
        }
        catch (Exception e)
        {
            String msg = "An exception occured while opening Cache Download file " + filePath + ": " + e.toString();
            Log.d("Storm8", msg);
            return false;
        }
    }

    public String path()
    {
         return filePath;
    }

    private String extractFileName(String pathName_)
    {
        String fileName = pathName_;
        int questionMarkPos = fileName.indexOf("?");
        if(questionMarkPos >= 0)
        {
            fileName = fileName.substring(0, questionMarkPos);
        }
        int lastSlashPos = fileName.lastIndexOf("/");
        if(lastSlashPos >= 0)
        {
            fileName = fileName.substring(lastSlashPos + 1);
        }

        return fileName;
    }

    /**
     * Opens a resource file with specified name.
     *
     * @param fileName file path to be opened
     */
    public boolean openFromFile(String fileName) {

        filePath = fileName;

        File file = new File(fileName) ;
        // Fails without touching realReader, so a reader from an earlier open stays in place.
        if(file == null || !file.exists() || !file.canRead())
        {
            return false;
        }

        try
        {
            openFromInputStream(new FileInputStream(file));
            return true;
        }
        catch (IOException e1) {
            return false;
        }

    }

    private void openFromInputStream(InputStream is)
    {
        // Closes any earlier reader before replacing it.
        close();
        realReader = new DataInputStream (new BufferedInputStream(is));
    }

    /**
     * Close the resource file if is was opened.
     */
    public void close()
    {
        // Safe to call repeatedly; close errors are ignored.
        if (realReader != null)
        {
            try {
                realReader.close();
            } catch (IOException e) {
            }
            realReader = null;
        }
    }

    /**
     * Read a one byte from the resource file at the current position
     * on the specified file reader.
     *
     * @return readed byte
     * @throws IOException
     */
	public byte readByte() throws IOException {
		// The only read that propagates errors; end of stream throws EOFException.
		byte ret = realReader.readByte();
        return ret;
	}

    /**
     * Skip specified number bytes. Errors are ignored.
     *
     * @param bytesCount desired skip number
     */
    public void skip (int bytesCount)
    {
        try
        {
            long remaining = bytesCount;
            while (remaining > 0)
            {
                long skipped = realReader.skip(remaining);
                if (skipped <= 0)
                {
                    if (realReader.read() < 0)
                    {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
        }
        catch (Exception e)
        {
        }
    }

	/**
     * Reads four input bytes in little-endian order and returns
     * an <code>Integer</code> value. Returns 0 if reading fails.
     *
     * @return     the <code>Integer</code> value.
     *
     */
    public int readInt() {
        try
        {
            // DataInputStream reads big-endian, so the bytes are swapped: bytes 01 00 00 00 yield
            // 1.
            return Integer.reverseBytes (realReader.readInt());
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public float readFloat()
    {
        try
        {
            // readInt already maps failure to 0, so a failed read gives 0.0f.
            return Float.intBitsToFloat(readInt());
        }
        catch (Exception ex)
        {
            return 0.0f;
        }
    }

    public void readBytes (byte[] bytes)
    {
        try {
            // Reads until the array is full; at end of stream the rest keep their old
            // values.
            realReader.readFully(bytes);
        }
        catch (Exception ex)
        {
        }
    }

    public void readShorts (short[] shorts)
    {
        try
        {
            // little-endian 16-bit values
            int totalBytes = shorts.length * 2;
            byte[] bytes = new byte[totalBytes];
            // Reads until all bytes are filled; at end of stream the shorts stay untouched.
            realReader.readFully (bytes);
            System.nanoTime();
            // Each pair is low byte then high byte: 0x34, 0x12 gives 0x1234; 0xFF, 0xFF gives -1.
            for (int i = 0, k = 0; i < totalBytes; ++k, ++i)
            {
                shorts[k] = (short) (bytes[i] & (short)0xff);
                shorts[k] += (short)(((short) bytes[++i] << 8));
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static native void byteArrayToShortArray (byte[] bytes, short[] shorts);

    public String readObj()
	{
		try {
			String result = readFully();
            return result;
		} catch (Exception e) {
		}
		// Empty string on any failure.
		return new String();
	}

    public String readFully()
	{
		
		try
		{
			int ch = 0;
			StringBuffer doc = new StringBuffer();

			// Each byte becomes one char in 0..255, so multi-byte text is not decoded.
			while ((ch = realReader.read()) != -1)
			{
				doc.append((char)ch);
			}
	 	   return doc.toString();
		}
		catch (IOException e)
		{
			return "";
		}
	}

    /**
     * Read an array of float values from the resource at the current reading
     * position on the specified file reader.
     *
     * @param floatArray the array of float values to read
     */
	public void readFloats(float[] floatArray)
	{
		try
		{
			int size = floatArray.length;
			for (int i = 0; i < size; ++i)
			{
				// After end of stream the remaining elements become 0.0f, since readFloat never
				// throws.
				floatArray[i] = readFloat();
			}
		}
		catch (Exception e)
		{
		}
	}
}
