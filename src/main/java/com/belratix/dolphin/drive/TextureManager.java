/*
 * Maps texture file names to integer keys and Texture objects, downloads them and loads pixel data
 * on a background thread. texKeyForTexFile hands out keys from 1 upward (0 marks an invalid name)
 * and starts a download; textureForTexKey creates the Texture lazily; downloadComplete swaps in a
 * fresh Texture and sends .txt downloads to a thread pool that parses texture-coordinate
 * rectangles. A worker thread waits on queuedTextures, takes the highest-priority queued texture,
 * or a retry texture when none is queued, and loads it from resources or the download cache,
 * showing the loading image meanwhile. queuedTextures' monitor guards both sets; texKeyToTexture's
 * guards the texture map.
 */
package com.belratix.dolphin.drive;

import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.view.ImageLoader;
import com.belratix.base.view.ImageUtil;
import com.belratix.casual.controllers.AppBase;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.drive.images.RawPixelData;
import com.belratix.dolphin.drive.images.Texture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class TextureManager implements ImageLoader.TextureDelegate, DownloadManager.DownloadDelegate {
	/**
	 * Milliseconds: garbageCollect sweeps at most once per 5 s and unloads textures not used for
	 * over 30 s.
	 */
	public static final long GARBAGE_COLLECT_FREQUENCY = 5000;
	public static final long TIME_UNTIL_GARBAGE_COLLECT = 30000;
	public static final long RETRY_FREQUENCY = 1000;
	
	/**
	 * Built at class load; its constructor starts the worker thread and the pool.
	 */
	public static TextureManager instance = new TextureManager();		

	private HashMap<String, Integer> texFileToTexKey = new HashMap<String, Integer>();
	private HashMap<Integer, String> texKeyToTexFile = new HashMap<Integer, String>();
	private HashMap<Integer, Texture> texKeyToTexture = new HashMap<Integer, Texture>();
	/**
	 * Looked up by URL in textureLoaded, which removes the entry whether or not pixels arrived.
	 */
	private HashMap<String, Texture> pendingTextures = new HashMap<String, Texture>();
	/**
	 * Also the monitor that guards retryTextures and wakes the worker thread.
	 */
	private HashSet<Texture> queuedTextures = new HashSet<Texture>();
	/**
	 * Textures now showing the loading image; the worker retries them when nothing is queued.
	 */
	private HashSet<Texture> retryTextures = new HashSet<Texture>();
	/**
	 * Coordinate file name to a map of image name to Rect, filled by processTexDownload.
	 */
	private StormHashMap texCoordsMap = new StormHashMap();
	private long lastGarbageCollectTime;
	/**
	 * Stands in for unknown keys; textureForTexKey never stores it under a key.
	 */
	Texture loadingTexture = new Texture("itemLoading.s8i", true);
	public long texturesLoadedThisFrame;
	public long textureLoadTime;
	/**
	 * Starts at 1 so that key 0 can mean no texture.
	 */
	int nextTexKey = 1;
	public static final String kTexCoordsExtension = ".txt";
	public static final String LOADING_FILE = "itemLoading.s8i"; 

	public void forceTextureToLoad(Texture texture) {
		// A texture that already has real pixels or a graphics ID needs nothing; only placeholder
		// or empty textures load.
		if (!texture.showingLoadingTexture && (texture.texID != 0 || texture.pixelStore != null))
			return;
		// Placeholder pixels are dropped so the null checks below try the real sources.
		if (texture.showingLoadingTexture)
			texture.pixelStore = null;
		// Bundled resources are read only when no content version is set or it equals "1020";
		// otherwise the download cache is the only source.
		if (GameContext.instance().contentCdnVersion == null || GameContext.instance().contentCdnVersion.equals("1020")) {
			texture.pixelStore = PixelBuffer.readS8iFromResource(texture.getFilePath(), texture.mask, texture.header);
		}
		
		if (texture.pixelStore == null) {
			String fileName = DownloadManager.instance().getCachedFile(texture.getFilePath());
			if (fileName != null)
				texture.pixelStore = PixelBuffer.readS8iFromFile(fileName, texture.mask, texture.header);
		}
		
		// Neither source had the file: load the placeholder and put the texture in the retry set,
		// even if the placeholder itself failed.
		if (texture.pixelStore == null) {
			// show the loading image for now and try again later
			texture.pixelStore = PixelBuffer.readS8iFromResource(LOADING_FILE, texture.mask, texture.header);
			if (texture.pixelStore != null)
				texture.showingLoadingTexture = true;			
			
			// Taken under the same lock as the worker's wait loop, which checks this set too.
			synchronized(queuedTextures) {
				retryTextures.add(texture);
			}
		} else if (texture.showingLoadingTexture) {
			// With real pixels in place, clearing texID and the flag makes the first check return
			// early on later calls.
			texture.texID = 0;
			texture.showingLoadingTexture = false;
		}
		// Set on every path past the early return, including when only the placeholder loaded.
		texture.color_type = 1;
	}
	
	public void queueTextureForLoading(Texture texture) {
		synchronized (queuedTextures) {
			// A texture already queued is not added twice; notify wakes the worker waiting in its
			// loop.
			if (!queuedTextures.contains(texture)) {
				queuedTextures.add(texture);
				queuedTextures.notify();
			}
		}		
	}

	public boolean textureIsQueued(Texture texture)
	{
		synchronized (queuedTextures) {
			return queuedTextures.contains(texture);
		}
	}
		
	public void resetLoadTimer() {
		textureLoadTime = 0;
		texturesLoadedThisFrame = 0;
	}
	
	public boolean isQueuedTexturesEmpty() {
		synchronized(queuedTextures) {
			return queuedTextures.isEmpty();
		}
	}

	private static final int MAX_WORKER_NUMBER = 5;
	/**
	 * Five fixed threads over an unbounded queue, used to parse texture-coordinate files away from
	 * the download callback.
	 */
	private static ThreadPoolExecutor pool;
	
	private TextureManager() {		
		pool = new ThreadPoolExecutor(MAX_WORKER_NUMBER, MAX_WORKER_NUMBER, 
				10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		
		// Runs for the life of the process; each pass takes one texture from its set and loads it
		// while still holding the queuedTextures lock, so queueTextureForLoading and
		// textureIsQueued block during a load.
		Thread t = new Thread("TextureManager") {
			@Override
			public void run() {				
				while (true) {
					Texture texture;
					synchronized (queuedTextures) {
						// while loop to protect from spurious wakeups
						while (queuedTextures.isEmpty() && retryTextures.isEmpty()) {
							try {
								queuedTextures.wait();
							} catch (Exception e) { }
						}

						System.currentTimeMillis();
						
						// The highest loadPriority wins, and ties go to whichever texture the
						// HashSet yields first. Retry textures are considered only when nothing is
						// queued.
						int highestPriority = Integer.MIN_VALUE;					
						texture = null;
						boolean incRetry = false;
						for (Texture aTexture : queuedTextures) {
							if (aTexture.loadPriority > highestPriority) {
								highestPriority = aTexture.loadPriority;
								texture = aTexture;								
							}
						}
						if (texture == null) {
							for (Texture aTexture : retryTextures) {
								if (aTexture.loadPriority > highestPriority) {
									highestPriority = aTexture.loadPriority;
									texture = aTexture;
									incRetry = true;
									Log.d("S8Memory", "RETRYING LOADING TEXTURE: " + texture.getFilePath());
								}
							}
						}
						
						// Removed from whichever set it came from; a retry that fails again is
						// re-added by forceTextureToLoad, and the loop pauses only by
						// Thread.yield, so such retries repeat without delay.
						if (incRetry) {
							retryTextures.remove(texture);
						}
						else if (texture != null)
							queuedTextures.remove(texture);						
						forceTextureToLoad(texture);
					}
					Thread.yield();
				}				
			}
		};
		t.start();

	}
	
	/**
	 * Frees every texture's graphics image and unloads it, but keeps the key and file maps, so
	 * existing keys stay valid.
	 */
	public void init() {
		AppBase.markTime("TextureManager init");
		synchronized (texKeyToTexture) {
			for (Map.Entry<Integer, Texture> entry : texKeyToTexture.entrySet()) {
				Texture tex = entry.getValue();
				tex.freeGraphicsCardImage();				
				tex.unload();
			}
		}		
	}
		
	boolean shouldCacheTexture(String fileName)
	{
		// False for names starting with "boy_" or "girl_", true for all others.
		return (!fileName.startsWith("boy_") && !fileName.startsWith("girl_"));
	}
		
	@Override
	public void textureLoaded(String url, RawPixelData pixelStore, PixelBufferBitMask mask, PixelBuffer.Header header) {
		Texture texture = pendingTextures.remove(url);
		if (texture == null) 
			return;
		
		// The pending entry is already gone here, so a load without pixels is dropped, not
		// retried.
		if (pixelStore == null)
			return;
		
		texture.freeGraphicsCardImage();
		texture.createAndSendS8iTexture(pixelStore, mask, header);
		// Marks the current scene dirty so the new texture gets drawn.
		DriveEngine.currentScene.dirtyScene();
	}
	
	public String texFile(int texKey) {
		return texKeyToTexFile.get(texKey);
	}
	
	/**
	 * Unlike init, also clears the texture and file-to-key maps; texKeyToTexFile is left alone, so
	 * textureForTexKey can still build a Texture for an old key.
	 */
	public void releaseResource()
	{
		AppBase.markTime("TextureManager releaseResource");
		synchronized(texKeyToTexture) {
			for (Map.Entry<Integer, Texture> entry : texKeyToTexture.entrySet()) {
				Texture tex = entry.getValue();
				tex.freeGraphicsCardImage();				
				tex.freeLocalCopy();
			}
		
			texKeyToTexture.clear();
			texFileToTexKey.clear();
		}		
	}
	
	private boolean isValidTextureFile(String textureFile) {
		// Null, the empty string and the literal "empty" all count as no texture.
		return (textureFile != null && textureFile.length() > 0 && !textureFile.equals("empty"));
	}
	
	public void preloadTexture(String texturePath, int loadPriority) {
		int texKey = texKeyForTexFile(texturePath);
		Texture tex = textureForTexKey(texKey);
		// An invalid path yields key 0, which maps to the loading texture and fails this
		// assertion.
		Assert.assertTrue("TextureManager::preloadTexture failed: loading texture should never be fetched!" , tex != loadingTexture);
		// Read by the worker thread when it picks the next texture.
		tex.loadPriority = loadPriority;
	}
	
	/**
	 * Example: "a.s8i" then "b.s8i" get keys 1 and 2; asking for "a.s8i" again returns 1 without a
	 * new download.
	 */
	public int texKeyForTexFile(String texFile) {		
		if (!isValidTextureFile(texFile))
			return 0;
		
		Integer num = (Integer)texFileToTexKey.get(texFile);
		
		if (num == null) {
			num = Integer.valueOf(nextTexKey++);
			texFileToTexKey.put(texFile,  num);
			texKeyToTexFile.put(num,  texFile);			
			load(texFile, num);
		}
		
		return num.intValue();
	}
	
	public boolean textureExistsForKey(int texKey) {
		synchronized (texKeyToTexture) {
			return texKeyToTexture.get(texKey) != null;
		}
	}

	public Texture textureForTexKey(int texKey) {
		synchronized(texKeyToTexture) {
			Texture tex = (Texture)texKeyToTexture.get(texKey);
		
			if (tex == null) {
				// No Texture yet: build one from the file's URL and store it under the key.
				String fileName = texKeyToTexFile.get(texKey);
				
				// unknown key: fall back to the loading texture
				if (fileName == null) {
					tex = loadingTexture;
					return tex;
				} else {					
					String urlAddress = fileName;
					if (ConfigManager.instance().boolValue("ENV_DOLPHIN")) {
						if (!fileName.startsWith("http://")) {
							urlAddress = ImageUtil.itemImageUrlWithFileName(fileName);
						}
					}
					tex = new Texture(urlAddress, true);
					texKeyToTexture.put(texKey, tex);
				}
			}
			
			return tex;
		}
	}
	
	public boolean use(int texKey) {
	 	return use(texKey, true);
	}

	public boolean use(int texKey, boolean showLoadingIcon) {		
		try {			
			Texture tex = textureForTexKey(texKey);
			
			if (tex == null) {
				tex = loadingTexture;
				if (!showLoadingIcon) {
					return false;
				}
			}
			
			return tex.use();
		 } catch (OutOfMemoryError oom) {
			// Out of memory: request a JVM collection, drain the image cache and run
			// garbageCollect (subject to its 5 s throttle), then report the texture as not usable.
			System.gc();
			ImageUtil.drainImageCache();
			TextureManager.instance.garbageCollect();
			oom.printStackTrace();
	    }
		
		return false;
	}
	
	public void forceLoad(int texKey) {
		// Loads on the caller's thread, bypassing the queue and its priorities.
		Texture tex = textureForTexKey(texKey);
		if (tex != null)
			forceTextureToLoad(tex);
	}
	
	public void forceLoad(String texturePath) {
		int texKey = texKeyForTexFile(texturePath);
		forceLoad(texKey);
	}	
	
	public void garbageCollect() {
		long currentTime = System.currentTimeMillis();
		
		// Throttle: a call within 5 s of the last sweep does nothing.
		if (currentTime - lastGarbageCollectTime < GARBAGE_COLLECT_FREQUENCY) {
			return;
		}
		
		synchronized (texKeyToTexture) {
			for (Map.Entry<Integer, Texture> entry : texKeyToTexture.entrySet()) {
				Texture tex = entry.getValue();
				
				// Unloaded textures stay in the map under their key.
				if (currentTime - tex.lastUsedTime > TIME_UNTIL_GARBAGE_COLLECT) {
					tex.unload();
				}
			}
		}
		lastGarbageCollectTime = currentTime;
	}
	
	/**
	 * Unloads every texture whatever its age and restarts the 5 s throttle.
	 */
	public void forceGarbageCollect() {
		long currentTime = System.currentTimeMillis();
		synchronized (texKeyToTexture) {
			for (Map.Entry<Integer, Texture> entry : texKeyToTexture.entrySet()) {
				Texture tex = entry.getValue();				
				tex.unload();
			}
		}
		
		lastGarbageCollectTime = currentTime;
	}
	
	public void removeUnusedTextures(boolean force) {
		synchronized(texKeyToTexture) {		
			for (Texture tex : texKeyToTexture.values()) {
				// && binds tighter than ||, so force unloads all textures; otherwise only loaded
				// ones idle longer than TEXTURE_REMOVE_INTERVAL.
				if (force || !tex.unloaded &&
						System.currentTimeMillis() - tex.lastUsedTime > this.TEXTURE_REMOVE_INTERVAL) {
					tex.unload();
				}
			}
		}
	}
		
	/**
	 * Expects a count line, then per image a name line and an "x y w h" line; a missing line or
	 * fewer than four values ends the loop early.
	 */
	private void processTexDownload(DownloadManager.Download download) {		
		String file = download.filename;
		StormHashMap texCoords = new StormHashMap();
		InputStream is = null;
		try {
			is = DownloadManager.instance().getInputStream(download);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 4 * 1024);
			
			String line = reader.readLine();
			int numImages = Integer.parseInt(line);
			for (int i = 0; i < numImages; i++) {
				String imageName = reader.readLine();
				line = reader.readLine();
				if (imageName == null || line == null) {
					break;
				}
				String[] values = line.split(" ");
				if (values.length < 4) {
					break;
				}
				float x = Float.parseFloat(values[0]);
				float y = Float.parseFloat(values[1]);
				float w = Float.parseFloat(values[2]);
				float h = Float.parseFloat(values[3]);
				// Flips the rectangle vertically within a unit height: y 0.1 with h 0.2 is stored
				// as y 0.7.
				Rect val = new Rect(x, 1.0f - (y + h), w, h);
				texCoords.put(imageName, val);
			}
			// Stored even when the loop stopped early, but not when reading or parsing threw.
			synchronized (this.texCoordsMap) {
				this.texCoordsMap.put(file, texCoords);
			}
		} catch (IOException e) {
			Log.e("Storm8", "Fail to read file:" + file, e);
		} catch (NumberFormatException e) {
			Log.e("Storm8", "Unable to parse value.", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) { }
			}
		}
	}
	
	/**
	 * Returns the cached map, or starts the download once per URL and returns whatever has been
	 * stored by then, which stays null until a pool thread has parsed the file, so callers ask
	 * again later.
	 */
	public StormHashMap texCoordsFromFile(String file) {
		StormHashMap texCoords = null;
		synchronized (this.texCoordsMap) {
			texCoords = (StormHashMap) this.texCoordsMap.get(file);
			if (texCoords != null) {
				return texCoords;
			}
		}
		String urlAddress = ImageUtil.animationUrlWithFileName(file);			

		DownloadManager dm = DownloadManager.instance();
		if (!dm.isDownloadStarted(urlAddress)) {
			dm.loadFile(urlAddress, this);
			synchronized (this.texCoordsMap) {
				texCoords = (StormHashMap) this.texCoordsMap.get(file);
			}
		}
		
		return texCoords;
	}
	
	public void load(String fileName) {		
		// A known file is downloaded again under its existing key; an unknown one gets a new key,
		// which also starts its download.
		if (texFileToTexKey.containsKey(fileName)) {
			Integer texKey = this.texFileToTexKey.get(fileName);
			load(fileName, texKey);
		} else {
			texKeyForTexFile(fileName);
		}
	}
	
	private void load(String fileName, Integer num) {
		String urlAddress = fileName;
		if (ConfigManager.instance().boolValue("ENV_DOLPHIN")) {
			if (!fileName.startsWith("http://")) {
				urlAddress = ImageUtil.itemImageUrlWithFileName(fileName);
			}
		}		
		// The key travels with the download so downloadComplete can put the new Texture under it.
		StormHashMap stored = new StormHashMap();
		stored.put("texKey", num);
		DownloadManager.instance().loadFile(urlAddress, this, stored);
	}

	
	@Override
	public void downloadComplete(final DownloadManager.Download download) {
		StormHashMap stored = download.data(this);
		// No stored data leaves key 0, so only the .txt handling below applies.
		int texKey = 0;
		if (stored != null)
			texKey = stored.getInt("texKey");
		
		if (texKey != 0) {
			synchronized (this.texKeyToTexture) {
				// Replaces any Texture under the key and frees the old one's graphics image and
				// local copy.
				Texture old = this.texKeyToTexture.put(texKey, new Texture(download.url,
						true));
				if (old != null) {
					old.freeGraphicsCardImage();
					old.freeLocalCopy();
				}
			}
		}
		
		final String file = download.filename;
		if (file != null) {
			// texture coordinate files are parsed in the background
			String kTexCoordExt = file.substring(file
					.lastIndexOf(46), file.length());			
			if (kTexCoordExt.equalsIgnoreCase(kTexCoordsExtension)) {
				pool.execute(new Runnable() {
					
					@Override
					public void run() {
						processTexDownload(download);
					}
				});
				
			}
		}
	}

	public String memoryUsed() {
		return "hello";
	}
	/**
	 * Milliseconds (10 s), used by removeUnusedTextures.
	 */
	public final float TEXTURE_REMOVE_INTERVAL = 10000;
}
