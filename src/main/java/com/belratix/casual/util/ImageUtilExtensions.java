/*
 * Builds image URLs from the paths in GameContext's AppConstants and appends "?v=" with the
 * content CDN version, so a new version yields a different URL. The item and thumbnail builders
 * return an empty string for a null or empty name; the theme builders take the theme from the text
 * before the first underscore.
 */
package com.belratix.casual.util;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.view.ImageUtil;

public class ImageUtilExtensions extends ImageUtil {
	public static String itemImageUrlWithFileName(String imageFileName) {
		if (imageFileName != null && imageFileName.startsWith("http://")) {
			return imageFileName;
		}

		String result = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			AppConstants appConstants = GameContext.instance().appConstants;
			result = appConstants.defaultImagePath + imageFileName + "?v="
					+ GameContext.instance().contentCdnVersion;
		}
		return result;
	}

	public static String itemThumbnailImageUrlWithFileName(String imageFileName) {
		String result = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			AppConstants appConstants = GameContext.instance().appConstants;
			result = appConstants.itemThumbnailImagePath + imageFileName + "?v="
					+ GameContext.instance().contentCdnVersion;
		}
		return result;
	}

	/**
	 * Always returns an empty string, whatever the name.
	 */
	public static String avatarImageUrlWithFileName(String imageFileName) {
		return "";
	}

	/**
	 * The key selects a relative path from uiImagePaths, which is appended to the server image
	 * root.
	 */
	public static String uiImagePathWithName(String key) {
		GameContext gameContext = GameContext.instance();
		AppConstants appConstants = gameContext.appConstants;
		String relativePath = appConstants.uiImagePaths.getString(key);
		return appConstants.serverImagePathRoot + relativePath + "?v="
				+ gameContext.contentCdnVersion;
	}

	public static String themeThumbnailImageUrlWithFileName(String imageFileName) {
		AppConstants appConstants = GameContext.instance().appConstants;

		// "beach_icon.png" gives root/themes/beach/thumbnails/beach_icon.png?v=...; a name with no
		// underscore, or only a trailing one, returns null because split drops trailing empty
		// tokens.
		String[] tokens = imageFileName.split("_");
		if (tokens.length < 2) {
			return null;
		}

		String theme = tokens[0];

		return appConstants.serverImagePathRoot + "/themes/" + theme
				+ "/thumbnails/" + imageFileName + "?v="
				+ GameContext.instance().contentCdnVersion;
	}

	public static String themePaytableImageUrlWithFileName(String imageFileName) {
		AppConstants appConstants = GameContext.instance().appConstants;

		String[] tokens = imageFileName.split("_");
		if (tokens.length < 2) {
			return null;
		}

		String theme = tokens[0];

		String fileUrl;
		// Background images get an "android_" prefix on the file, so "beach_bg.png" maps to
		// paytable/android_beach_bg.png.
		if (imageFileName.endsWith("_bg.png")) {
			fileUrl = appConstants.serverImagePathRoot + "/themes/" + theme
					+ "/paytable/android_" + imageFileName + "?v="
					+ GameContext.instance().contentCdnVersion;
		} else {
			fileUrl = appConstants.serverImagePathRoot + "/themes/" + theme
					+ "/paytable/" + imageFileName + "?v="
					+ GameContext.instance().contentCdnVersion;
		}

		return fileUrl;
	}

	/**
	 * Has no null or empty check, unlike the item builders.
	 */
	public static String sharedImageUrl(String imageFileName) {
		AppConstants appConstants = GameContext.instance().appConstants;
		return appConstants.serverImagePathRoot + "/shared/" + imageFileName
				+ "?v=" + GameContext.instance().contentCdnVersion;
	}

	/**
	 * Also appends "&x=1" after the version. The quest thumbnail path is joined to the name with
	 * no separator added, and a null name becomes "null".
	 */
	public static String questThumbnailImageUrlWithFileName(
			String questImageFileName) {
		GameContext gameContext = GameContext.instance();
		AppConstants appConstants = gameContext.appConstants;
		return String
				.format("%s%s?v=%s&x=1", appConstants.questThumbnailImagePath,
						questImageFileName, gameContext.contentCdnVersion);
	}
	
}
