/*
 * Draws one in-game power-up tile and handles buying it. setItem fills the icon, bonus amount and
 * cost, then resets the tile to unchecked. updateView switches between a checked look, with the
 * background and cost hidden and buying disabled, and an unchecked look whose buy button follows
 * canPurchase. buyItem checks the purchase rules and the user's favor, then either applies the
 * power-up or shows an out-of-currency dialog.
 */
package com.belratix.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.drive.ScreenMetrics;

public class InGamePowerUpItemView extends RelativeLayout {

	private Context context;
	
	/**
	 * Stays null until setItem is called; canPurchase and buyItem treat null as not purchasable.
	 */
	public BubbleItem item;
	public Button buyButton;
	public TextView amountLabel;
	public TextView costLabel;
	public ImageView icon;
	public ImageView checkImage;
	private ImageView bgImage;
	private boolean isChecked;
	private View costView;
	
	public InGamePowerUpItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is stored before initialize because initialize needs it to get the inflater.
		this.context = context;
		initialize();
	}
	
	public InGamePowerUpItemView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public int getLayout() {
		return R.layout.in_game_powerup_item_view;
	}
	
	
	protected void initialize(){
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);
		
		checkImage= (ImageView) findViewById(R.id.check_image);
		bgImage= (ImageView) findViewById(R.id.bg_image);
		costView = findViewById(R.id.cost_view);
		amountLabel= (TextView) findViewById(R.id.amount_label);
		costLabel= (TextView) findViewById(R.id.cost_label);
		icon=(ImageView) findViewById(R.id.icon);
		
		
		buyButton=(Button) findViewById(R.id.buy_button);
		buyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buyItem(v);
			}
		});
		
		// Runs after inflation so the adjustment reaches the inflated children.
		ScreenMetrics.adjustViewGroup(this);
	}
	
	public void checkedInGameView(boolean checked) {

		isChecked=checked;
	
		updateView();
		
	}

	public void updateView() {
	
		if (isChecked) {
			bgImage.setVisibility(View.INVISIBLE);
			checkImage.setImageResource(ResourceHelper.getDrawable("in_game_power_selected"));
			checkImage.setVisibility(View.VISIBLE);
			costView.setVisibility(View.INVISIBLE);
			buyButton.setEnabled(false);
		} else {
			// canPurchase does not look at favor: it is false only when there is no item, or for a
			// rewind item without a checkpoint or with a rewind pending. The disabled image shows
			// in those cases.
			boolean canAfford = canPurchase();
			
			if (canAfford) {
				checkImage.setVisibility(View.INVISIBLE);
			} else {
				checkImage.setImageResource(ResourceHelper.getDrawable("in_game_power_disabled"));
				checkImage.setVisibility(View.VISIBLE);
			}
			
			bgImage.setImageResource(ResourceHelper.getDrawable("in_game_power_container"));
			bgImage.setVisibility(View.VISIBLE);
			costView.setVisibility(View.VISIBLE);
			buyButton.setEnabled(canAfford);
		}
	}
	
	public void setItem(BubbleItem item){
		this.item=item;
		if (item!=null) {
			// Drops the file extension, so "rewind.png" becomes "rewind"; the icon string must
			// contain a dot or substring throws.
			String iconName=item.icon.substring(0, item.icon.lastIndexOf("."));

			icon.setImageResource(ResourceHelper.getDrawable(iconName));
			
			// A bonus amount of zero or less hides the label; a positive amount is shown with an
			// "x" prefix.
			if (item.bonusAmount>0) {
				amountLabel.setText("x" + StringUtil.stringWithAmount(item.bonusAmount));
				amountLabel.setVisibility(View.VISIBLE);
			} else {
				amountLabel.setVisibility(View.INVISIBLE);
			}
			
			costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
		}
		
		// Runs even when the item is null, which leaves the tile unchecked with buying disabled.
		checkedInGameView(false);
	}
	
	private boolean canPurchase() {
		// no item set: nothing can be bought
		if (item == null) {
			return false;
		}
		
		boolean purchase = true;
		
		// A rewind needs a checkpoint on the level model and no rewind already pending.
		if (item.bonusType == BubbleItem.BonusType.BonusTypeRewind) {
			if((CallCenter.getGameActivity().levelModel.checkpoint==null || CallCenter.getGameActivity().pendingRewind)) {
				purchase = false;
			}
		}
		
		return purchase;
	}
	
	protected void buyItem(View sender) {
		if (item!=null && canPurchase()) {
			
			// Equal amounts are allowed: a cost of 50 with 50 favor buys the item.
			if (item.favorCost<=GameContext.instance().userInfo.favorAmount ) {
				// user can afford it
				GameActivity.instance().applyObtainedInGamePowerUp(item,true);
				// Items that can't be bought more than once become checked, which disables the
				// button; items that can be bought again stay unchecked and buyable.
				checkedInGameView(!item.canPurchaseMultiple());
			}else {
				// warn user he doesnt have enough favor to buy this
				DialogView dialog = OutOfCurrencyDialogView.viewForItem(context,item);
				// viewForItem may return null, and then nothing is shown.
				if (dialog != null){
					dialog.show();
				}
			}
		}
	}
	
	
}
