/*
 * Shows a promotion dialog whose geometry, image, text and colors come from a PromotionAdDialog
 * model. The constructor runs init, which inflates the layout, looks up the views and wires both
 * buttons. It then runs refresh, which needs those views to exist and places each element from
 * model values given in density-independent units. The main button runs the model's touch action
 * and dismisses the dialog; the close button only dismisses it.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.drive.ScreenMetrics;

public class PromotionAdDialogView extends DialogView
{
	protected S8ImageButton closeButton;
	protected Button fullDialogButton;
	protected S8ImageView imageView;
	protected TextView labelView;
	protected S8ImageButton mainButton;
	protected View dynamicPositionView;
	protected PromotionAdDialog model;

	@SuppressWarnings("ConstantConditions")
    public PromotionAdDialogView(Context context, PromotionAdDialog model)
	{
		super(context);
		this.model = model;
		this.init();
		this.refresh();
	}

	protected void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.promotion_ad_dialog_view, this, true);

		closeButton = (S8ImageButton) findViewById(R.id.close_button);
		ViewUtil.addTouchFeedback(closeButton);

		fullDialogButton = (Button) findViewById(R.id.full_dialog_button);
		imageView = (S8ImageView) findViewById(R.id.image_view);
		labelView = (TextView) findViewById(R.id.label_view);
		mainButton = (S8ImageButton) findViewById(R.id.main_button);
		ViewUtil.addTouchFeedback(mainButton);

		dynamicPositionView = findViewById(R.id.dynamic_position_view);

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeButtonTapped(v);
			}
		});

		mainButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mainButtonClicked(v);
			}
		});
	}

	/**
	 * Converts a density-independent position and size to pixels by multiplying by
	 * ScreenMetrics.density and truncating; at density 2.0, (10, 20, 100, 50) gives margins of 20
	 * and 40 and a size of 200 by 100.
	 */
	public static RelativeLayout.LayoutParams layoutParams(int x, int y, int w, int h)
	{
		float density = ScreenMetrics.density;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (density * w), (int) (density * h));

		params.leftMargin = (int) (density * x);
		params.topMargin = (int) (density * y);

		return params;
	}

	@Override
	public void refresh()
	{
		PromotionAdDialog adModel = model;

		int w = adModel.width;
		int h = adModel.height;
		// One params object anchored at the top-left is set on the positioning view, the image and
		// the full-dialog button, so all three take the model's width and height.
		RelativeLayout.LayoutParams dialogLayoutParams = layoutParams(0, 0, w, h);
		dynamicPositionView.setLayoutParams(dialogLayoutParams);

		if (adModel.backgroundImageUrl != null &&
				adModel.backgroundImageUrl.length() > 0) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageUrl(adModel.backgroundImageUrl);
			imageView.setLayoutParams(dialogLayoutParams);
		} else {
			Log.e("Storm8", "Error! Invalid backgroundImageUrl sent down for ad dialog");
			// Dismissing here does not return from refresh, so the remaining model fields are
			// still applied.
			dismiss();
		}

		labelView.setText(adModel.text);
		labelView.setTextColor(Color.argb(model.textA, model.textR, model.textG, model.textB));

		closeButton.setImageUrl(adModel.closeButtonImageUrl);
		// Model coordinates are truncated to int before scaling, so a closeX of 10.7 becomes 10
		// and, at density 2.0, a 20 pixel margin.
		closeButton.setLayoutParams( layoutParams(
				(int) adModel.closeX,
				(int) adModel.closeY,
				(int) adModel.closeW,
				(int) adModel.closeH));

		mainButton.setLayoutParams( layoutParams( (int) adModel.buttonX,
				(int) adModel.buttonY,
				(int) adModel.buttonW,
				(int) adModel.buttonH));

		labelView.setLayoutParams( layoutParams( (int) adModel.textX,
				(int) adModel.textY,
				(int) adModel.textW,
				(int) adModel.textH));

		// Make the close button fade-in appropriately
		if(model.closeDelay > 0) {
			Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(),R.anim.promotion_fade_in);
			// closeDelay is in seconds and the start offset is in milliseconds, so a delay of 1.5
			// holds the fade-in back by 1500 ms.
			fadeInAnim.setStartOffset((long) (model.closeDelay * 1000.0f));
			this.closeButton.startAnimation(fadeInAnim);
		} else {
			this.closeButton.setAlpha(255);
		}

		// Set the appropriate initial settings for the screen-tap button, if present.
		fullDialogButton.setLayoutParams(dialogLayoutParams);
		// INVISIBLE rather than GONE keeps the button in the layout even when the dialog is not
		// tappable.
		fullDialogButton.setVisibility(model.isScreenTappable ? VISIBLE : INVISIBLE);
	}

	public void mainButtonClicked(View sender)
	{
		model.executeTouchAction();
		dismiss();
	}

	public void closeButtonTapped(View sender)
	{
		dismiss();
	}
}
