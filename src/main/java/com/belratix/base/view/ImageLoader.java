package com.belratix.base.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.belratix.base.RootAppBase;
import com.belratix.base.RootAppConfig;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.drive.images.RawPixelData;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images for image views. Each URL or bundled file name goes through DownloadManager, which
 * serves bundled assets and cached files at once and downloads the rest; the decoded bitmaps are
 * kept in a memory cache of RootAppConfig.LRU_CACHE_SIZE bytes.
 */
public class ImageLoader implements DownloadManager.DownloadDelegate
{
	/**
	 * Receives a decoded texture for the GL engine.
	 */
	public interface TextureDelegate
	{
		void textureLoaded(String url, RawPixelData pixelStore, PixelBufferBitMask mask, PixelBuffer.Header header);
	}

	private static ImageLoader instance;

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(RootAppConfig.LRU_CACHE_SIZE)
	{
		@Override
		protected int sizeOf(String url, Bitmap bitmap)
		{
			return bitmap.getByteCount();
		}
	};

	// The URL each view asked for last; a late image for an older URL is not shown.
	private final Map<ImageView, String> requestedUrls = new WeakHashMap<ImageView, String>();
	// Downloads under way, by URL, with the delegate data they were registered with.
	private final Map<String, StormHashMap> tasks = new HashMap<String, StormHashMap>();

	public static synchronized ImageLoader instance()
	{
		if (instance == null)
			instance = new ImageLoader();
		return instance;
	}

	/**
	 * Shows the image at url in view: at once when it is in memory, bundled or cached, otherwise
	 * once its download completes. A null or empty url only cancels the view's earlier request.
	 */
	public void loadImage(final String url, final ImageView view)
	{
		if (!RootAppBase.isCurrentUIThread())
		{
			RootAppBase.runOnUiThread(new Runnable()
			{
				public void run()
				{
					loadImage(url, view);
				}
			});
			return;
		}

		if (url == null || url.length() == 0)
		{
			requestedUrls.remove(view);
			return;
		}

		Bitmap bitmap = cache.get(url);
		if (bitmap != null)
		{
			requestedUrls.remove(view);
			view.setImageBitmap(bitmap);
			return;
		}

		requestedUrls.put(view, url);

		if (!tasks.containsKey(url))
		{
			StormHashMap data = new StormHashMap();
			data.put("url", url);
			tasks.put(url, data);
			// Bundled and cached files call downloadComplete before this returns.
			DownloadManager.instance().loadFile(url, this, data);
		}
	}

	@Override
	public void downloadComplete(DownloadManager.Download download)
	{
		StormHashMap data = download.data(this);
		if (data == null)
			return;

		String url = data.getString("url");
		// Cleared tasks are not shown.
		if (!tasks.containsKey(url))
			return;

		// A stored file that can't be opened is fetched again, and this runs once more then.
		InputStream is = DownloadManager.instance().getInputStream(download);
		if (is == null)
			return;
		tasks.remove(url);

		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeStream(is);
		}
		catch (Exception e)
		{
		}
		catch (OutOfMemoryError e)
		{
			drainCache();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}

		if (bitmap == null)
			return;

		cache.put(url, bitmap);

		for (Iterator<Map.Entry<ImageView, String>> i = requestedUrls.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<ImageView, String> entry = i.next();
			if (url.equals(entry.getValue()))
			{
				entry.getKey().setImageBitmap(bitmap);
				i.remove();
			}
		}
	}

	/**
	 * Drops every pending load. Downloads already under way finish into the file cache, but no
	 * view is updated by them.
	 */
	public void clearTasks()
	{
		for (StormHashMap data : tasks.values())
			DownloadManager.instance().removeDelegate(this, data);
		tasks.clear();
		requestedUrls.clear();
	}

	void drainCache()
	{
		cache.evictAll();
	}

	/**
	 * Frees half of the memory cache, the images used least recently first.
	 */
	void trimCache()
	{
		cache.trimToSize(cache.size() / 2);
	}
}
