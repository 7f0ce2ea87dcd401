/*
 * Shows a tutorial callout made of text, an image and an arrow inside a container. setPosition
 * places it at given coordinates by adding it to the current activity's content. The root, the
 * container and the arrow are all made non-clickable, and eatTouches is turned off. setText
 * shrinks the font until the string fits within 600 dp. Closing is announced through
 * NSNotificationCenter rather than done here.
 */
package com.belratix.app.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.view.DialogView;
import com.belratix.casual.controllers.AppBase;
import com.belratix.dolphin.drive.ScreenMetrics;

public class TutorialDialogView extends DialogView
{	
	public TextView text;
	public ImageView image;
	private RelativeLayout container;
	public ImageView tutorialArrow;
	
	public TutorialDialogView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);
		
		initOutlets();
		
		this.eatTouches = false;
	}
	
	private int getLayout() {
		return R.layout.tutorial_dialog_view;
	}
	
	/**
	 * Returns the container rather than this view; setPosition reads the container's layout params
	 * through it.
	 */
	public View getView() {
		return this.container;
	}
	
	protected void initOutlets()
	{
		this.text = (TextView)findViewById(R.id.text);
		this.image = (ImageView)findViewById(R.id.image);
		this.container = (RelativeLayout)findViewById(R.id.tutorial_dialog_container);
		this.container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogClosed();
			}
		});
		this.tutorialArrow = (ImageView)findViewById(R.id.tutorial_arrow);
		// setOnClickListener marks a view clickable, so these calls must come after it to leave
		// the container non-clickable.
		this.tutorialArrow.setClickable(false);
		this.container.setClickable(false);
		this.setClickable(false);
		ScreenMetrics.adjustViewGroup(this);
		
	}
	
	public void dialogClosed() {
		// Closing is left to whoever observes this notification; nothing is removed here. The
		// dialog is the notification's object, so observers can tell it from other dialogs.
		NSNotificationCenter.defaultCenter().postNotification("didReceiveTutorialDialogClosedNotification", this);
	}
	
	public void dismiss() {
		super.dismiss();
	}
	
	public void setPosition(int x, int y) {
		// The cast needs the container's parent to be a RelativeLayout; x and y are raw pixel
		// margins written into the container's own params object.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getView().getLayoutParams();
         params.leftMargin = x;
         params.topMargin = y;

         this.setLayoutParams(params);
		// The dialog is added to the current activity's content each time, so setPosition should
		// be called once per instance: Android throws when a view that already has a parent is
		// added again.
		AppBase.instance().currentActivity().addContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setText(String textString) {
		this.text.setText(textString);
		
		float density = getResources().getDisplayMetrics().density;
		Paint paint = new Paint();
		float maxWidth = density * 600;
		// Converts the current pixel size to dp; for example, 36 px at density 2 gives a starting
		// size of 18.
		int sizeInDp = (int)(this.text.getTextSize() / density);
		
		// The top padding is negative one dp, converted to pixels.
		this.text.setPadding(0, (int)(-1 * getResources().getDisplayMetrics().density), 0, 0);
		// Shrink the text size until it fits, down to a minimum of 4
		while (true)
        {
            paint.setTextSize(sizeInDp);
            float textWidth = paint.measureText(textString);
            textWidth *= density;
            // For example, at density 2 the limit is 600*2 = 1200 and the measured width is
            // doubled, so the text fits once it measures 600 or less at sizeInDp.
            if (textWidth <= maxWidth || sizeInDp <= 4)
            {
                break;
            }
            // At the lower bound of 4 the loop stops even if the text is still wider than the
            // limit.
            sizeInDp--;
        }
		
		// Applied in dip units so the dp value found by the loop is used as is.
		this.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeInDp);
	}
	
}
