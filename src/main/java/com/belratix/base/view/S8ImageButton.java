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
	public S8ImageButton(Context context)
	{
		super(context);
	}

	public S8ImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public S8ImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * The current image stays until the new one has loaded.
	 */
	public void setImageUrl(String url)
	{
		ImageLoader.instance().loadImage(url, this);
	}
}
