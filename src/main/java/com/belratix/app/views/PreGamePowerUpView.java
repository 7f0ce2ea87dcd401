/*
 * A pre-game power-up tile: it inflates its layout, binds the icon, cost and bonus views, and
 * toggles a selected state when its button is tapped. Each tap plays a purchase sound, flips
 * selection, swaps the background image and posts PRE_GAME_POWER_UP_SELECTED_NOTIFICATION with the
 * tile as its object. refresh redraws the tile from powerUp, which must be set before it is
 * called.
 */
package com.belratix.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BubbleItem;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;

public class PreGamePowerUpView extends FrameLayout {
	
	public static final String PRE_GAME_POWER_UP_SELECTED_NOTIFICATION = "didReceivePreGamePowerUpNotification";
	
	private ImageView bgImage;
	private View coinView;
	public Button button;
	public ImageView icon;
	public ImageView costImage;
	public TextView cost;
	public TextView bonusAmount;
	public TextView name;
	
	public boolean selected;
	
	public BubbleItem powerUp;
	
	public PreGamePowerUpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public PreGamePowerUpView(Context context) {
		super(context);
		initialize(context);
	}
	
	public int getLayout() {
		return R.layout.pre_game_power_up_view;
	}
	
	protected void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);
		
		bgImage = (ImageView) findViewById(R.id.bg_image);
		coinView = findViewById(R.id.coin_view);
		icon = (ImageView)findViewById(R.id.icon);
		cost = (TextView)findViewById(R.id.cost);
		costImage = (ImageView) findViewById(R.id.cost_image);
		bonusAmount = (TextView)findViewById(R.id.bonus_amount);
		button = (Button)findViewById(R.id.button);
		
		// Clicks are wired only when the layout has the button.
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					playBuySound();
					selectedPowerUp(v);
				}
			});
		}
	}
	
	public void playBuySound() {
		SoundEffect.play("buying_item");
	}
	
	/**
	 * Overrides View.setSelected; only the field and background change here, to the down image
	 * when selected and the up image otherwise.
	 */
	public void setSelected(boolean aSelected) {
		selected = aSelected;
		if (selected) {
			bgImage.setImageResource(ResourceHelper.getDrawable("btn_power_up_down"));
		}
		else {
		    bgImage.setImageResource(ResourceHelper.getDrawable("btn_power_up_up"));
		}
	}

	protected void selectedPowerUp(Object sender) {
		setSelected(!selected);
		// Posted after the toggle, so listeners reading selected see the new state.
		NSNotificationCenter.defaultCenter().postNotification(PRE_GAME_POWER_UP_SELECTED_NOTIFICATION, this); 
	}

	public void refresh() {
		setVisibility(View.VISIBLE);
		
		// A positive gem cost means the item is priced in gems, so the gem icon and gem cost are
		// shown instead of coins.
		if (powerUp.favorCost > 0) {
		    costImage.setImageResource(ResourceHelper.getDrawable("icon_gem_small"));
		}
		else {
			costImage.setImageResource(ResourceHelper.getDrawable("icon_coin_small"));
		}
		
		// The count is hidden only for auto-applied items other than extra bubbles; all others
		// show x plus the value cast to int, e.g. x3.
		if (powerUp.autoApply && powerUp.bonusType != BubbleItem.BonusType.BonusTypeExtraBubbles) {
			bonusAmount.setVisibility(View.INVISIBLE);
		}
		else {
			Integer powerUpCount = (int)powerUp.bonusAmount;
			bonusAmount.setVisibility(View.VISIBLE);
			bonusAmount.setText("x" + powerUpCount.toString());
		}
		
		int displayCost = powerUp.favorCost > 0 ? powerUp.favorCost : powerUp.cost;
		cost.setText(StringUtil.friendlyStringForFractionalCashHighAmount(displayCost, 4, 0));

		// Drops the extension, e.g. bomb.png gives bomb; the name must contain a dot, since
		// lastIndexOf returns -1 otherwise and substring then throws.
		String iconString = powerUp.icon.substring(0, powerUp.icon.lastIndexOf("."));
		
		icon.setImageResource(ResourceHelper.getDrawable(iconString));
	}

}
