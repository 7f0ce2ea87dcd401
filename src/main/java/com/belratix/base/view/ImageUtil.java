package com.belratix.base.view;

import com.belratix.app.model.AppConstants;
import com.belratix.base.RootGameContext;

/**
 * Builds the content server URLs of item images and animation files, and frees the decoded image
 * cache when memory runs low. Apps extend it with URL builders of their own.
 */
public class ImageUtil
{
	private static ImageUtil instance;

	public ImageUtil()
	{
	}

	public static synchronized ImageUtil instance()
	{
		if (instance == null)
			instance = new ImageUtil();
		return instance;
	}

	/**
	 * Example: "bomb.png" with defaultImagePath "http://cdn/img/" and version 1020 gives
	 * "http://cdn/img/bomb.png?v=1020". Full http:// URLs are returned as they are, and an empty
	 * name gives "".
	 */
	public static String itemImageUrlWithFileName(String fileName)
	{
		if (fileName != null && fileName.startsWith("http://"))
			return fileName;

		AppConstants appConstants = RootGameContext.instance().appConstants;
		return urlWithFileName(appConstants == null ? null : appConstants.defaultImagePath, fileName);
	}

	/**
	 * Motion, texture-coordinate and atlas files live under animationsImagePath.
	 */
	public static String animationUrlWithFileName(String fileName)
	{
		AppConstants appConstants = RootGameContext.instance().appConstants;
		return urlWithFileName(appConstants == null ? null : appConstants.animationsImagePath, fileName);
	}

	/**
	 * Without a path from the server the bare file name is returned, which DownloadManager finds
	 * among the bundled files.
	 */
	private static String urlWithFileName(String path, String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return "";
		if (path == null || path.length() == 0)
			return fileName;
		return path + fileName + "?v=" + RootGameContext.instance().contentCdnVersion;
	}

	/**
	 * Empties the decoded image cache, after an out-of-memory error.
	 */
	public static void drainImageCache()
	{
		ImageLoader.instance().drainCache();
	}

	/**
	 * On low memory: frees the half of the cached images used least recently.
	 */
	public void releaseImages()
	{
		ImageLoader.instance().trimCache();
	}
}
