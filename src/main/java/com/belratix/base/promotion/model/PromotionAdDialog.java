package com.belratix.base.promotion.model;

import com.belratix.base.util.DownloadManager;

/**
 * A full-screen ad sent by the server under ads["dialog"]["ads"]. The layout values are in dp
 * and the text colour is given as separate ARGB parts; PromotionAdDialogView lays the dialog out
 * from them.
 */
public class PromotionAdDialog extends ExecutablePromotionAd
{
	public int width;
	public int height;
	public String backgroundImageUrl;
	public String text;
	public String closeButtonImageUrl;
	public int textA;
	public int textR;
	public int textG;
	public int textB;
	public float closeX;
	public float closeY;
	public float closeW;
	public float closeH;
	public float buttonX;
	public float buttonY;
	public float buttonW;
	public float buttonH;
	public float textX;
	public float textY;
	public float textW;
	public float textH;
	// Seconds before the close button fades in.
	public float closeDelay;
	public boolean isScreenTappable;

	/**
	 * True when the background and close button images are in the download cache or bundled. A
	 * missing image starts its download, so callers poll again later. An empty or null URL counts
	 * as available.
	 */
	public boolean isReady()
	{
		boolean ready = true;
		DownloadManager downloadManager = DownloadManager.instance();
		String[] urls = { backgroundImageUrl, closeButtonImageUrl };
		for (String url : urls)
		{
			if (url != null && url.length() > 0 && !downloadManager.isFileCached(url))
			{
				downloadManager.loadFile(url, null);
				ready = false;
			}
		}
		return ready;
	}
}
