package com.belratix.base.promotion.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageView;

/**
 * One row of the promotion menu: the app's icon, name and text, and a button that plays an
 * installed app or fetches a missing one.
 */
public class PromotionMenuItemView extends RelativeLayout
{
	/**
	 * Told after a row's action has run.
	 */
	public interface PromotionMenuItemViewActionDelegate
	{
		public void actionButtonPressed(View sender);
	}

	protected S8ImageView iconImageView;
	protected TextView nameLabel;
	protected TextView textLabel;
	protected ImageButton actionButton;

	protected PromotionAdMenuItem item;
	protected PromotionMenuItemViewActionDelegate actionDelegate;

	public PromotionMenuItemView(Context context, PromotionMenuItemViewActionDelegate actionDelegate)
	{
		super(context);
		this.actionDelegate = actionDelegate;
		init();
	}

	protected void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.promotion_menu_item_view, this, true);

		iconImageView = (S8ImageView) findViewById(R.id.promotion_item_image_view);
		nameLabel = (TextView) findViewById(R.id.promotion_item_name_label);
		textLabel = (TextView) findViewById(R.id.promotion_item_text_label);
		actionButton = (ImageButton) findViewById(R.id.promotion_item_action_button);
		ViewUtil.addTouchFeedback(actionButton);

		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				actionButtonPressed();
			}
		});
	}

	public void setup(PromotionAdMenuItem item)
	{
		this.item = item;
		nameLabel.setText(item.name);
		textLabel.setText(item.text);
		iconImageView.setImageUrl(item.iconImageUrl);
		actionButton.setImageResource(item.launchable() ? R.drawable.dialog_button_play
				: R.drawable.dialog_button_download);
	}

	/**
	 * The ad's action runs first (engagement or install URL, then the app or its store page),
	 * then the delegate closes the menu.
	 */
	protected void actionButtonPressed()
	{
		item.executeTouchActionFromLocation("menu");
		if (actionDelegate != null)
		{
			actionDelegate.actionButtonPressed(this);
		}
	}
}
