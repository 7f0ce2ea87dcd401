package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton that can show an image from the content server or a bundled file, loaded through
 * ImageLoader.
 */
public class S8ImageButton extends ImageButton
{
	public S8ImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The current image stays until the new one has loaded.
	 */
	public void setImageUrl(String url)
	{
		ImageLoader.instance().loadImage(url, this);
	}
}
