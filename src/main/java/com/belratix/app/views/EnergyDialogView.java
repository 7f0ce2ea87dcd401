/*
 * Shows current energy against maximum energy, the time until the next increment, and a refill
 * button that spends favor. The constructor only inflates the layout from getLayout; the base
 * version returns 0, so a subclass supplies the layout. A subclass must call init afterwards to
 * wire the views and start a named game-loop timer. That timer refreshes the labels, and dismiss
 * or dealloc remove it by the same name.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.UserData;
import com.belratix.app.utilities.PurchaseManager;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.casual.models.ItemBase;
import com.belratix.dolphin.drive.ScreenMetrics;

public class EnergyDialogView extends DialogView {

	private TextView costLabel;
	private Button refillButton;
	private View dismissButton;
	private TextView energyLabel;
	private TextView energyTimerLabel;
	private GameLoopTimerSelector energyTimer;
	private View costView;
	private Context context;
	private BubbleItem item;
	private static final String energyTimerName = "EnergyDialog.EnergyTimer";
	
	public int getLayout() {
		return 0;
	}
	
	public EnergyDialogView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getLayout dispatches to the subclass override here, before any subclass fields are
		// assigned, so an override must return a constant.
		inflater.inflate(this.getLayout(), this, true);
	}

	protected void init() {
		item = (BubbleItem)ItemBase.loadById(GameContext.instance().appConstants.energyRefillItemId);

		costView = findViewById(R.id.cost_view);
		costLabel = (TextView) findViewById(R.id.cost_label);		
		energyLabel = (TextView) findViewById(R.id.energy_label);		
		energyTimerLabel = (TextView) findViewById(R.id.energy_timer_label);		
		refillButton = (Button) findViewById(R.id.refill_button);
		ViewUtil.addTouchFeedback(refillButton);
		dismissButton = findViewById(R.id.dismiss_button);
		ViewUtil.addTouchFeedback(dismissButton);
		refillButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				buyItem(v);
			}
		});
		dismissButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				dismiss();
			}
		});
		
		costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
		
		// update energy data
		UserData userData = GameContext.instance().userInfo.userData;
		int energy = userData.energy();
		// The maximum is clamped to at least 1. For example, maxEnergy 0 with 3 energy reads "3 /
		// 1".
		int maxEnergy = userData.maxEnergy < 1 ? 1 : userData.maxEnergy;
		energyLabel.setText(String.format("%d / %d", energy, maxEnergy));
		
		ScreenMetrics.adjustViewGroup(this);
		
		Runnable energyRunnable = new Runnable () {
			
			@Override
			public void run() {
				refreshEnergy();
				
			}
		};
		this.energyTimer = GameLoopTimerSelector.timerSelector(
				energyTimerName,
				energyRunnable,
				0.0,
				0.5,
				true);
		// Stays registered until dismiss or dealloc removes it by energyTimerName.
		GameController.instance().addGameLoopTimerSelector(this.energyTimer, true);
		
	}

	public void dealloc() {
		GameController.instance().removeGameLoopTimerSelector(energyTimerName);
	}
	
	
	/* Actions */
	public void buyItem(Object sender) {

		// On success, a buy event is recorded with the current time, energy grows by the item's
		// bonus (truncated to int), and favor is adjusted by favorCost. Otherwise the
		// out-of-currency dialog is shown when one is returned.
		if(PurchaseManager.checkIfUserCanAfford(item)) {
			ChangeEvent.BuyItemChangeEvent bice = new ChangeEvent.BuyItemChangeEvent();
			bice.time = GameContext.instance().now();
			bice.itemId = item.id;
			bice.quantity = 1;
			GameContext.instance().addChangeEvent(bice);
			GameContext.instance().userInfo.userData.addToEnergy((int)item.bonusAmount);
			GameContext.instance().userInfo.adjustFavorAmount(item.favorCost);
			
			dismiss();
			
		} else {
			DialogView dialog = OutOfCurrencyDialogView.viewForItem(context, item);
			if(dialog != null) {
				dialog.show();
			}
		}
	}
		
	@Override
	public void dismiss() {
		GameController.instance().removeGameLoopTimerSelector(energyTimerName);
		super.dismiss();
	}

	public void refreshEnergy() {
		UserData userData = GameContext.instance().userInfo.userData;
		int energy = userData.energy();
		int maxEnergy = userData.maxEnergy < 1 ? 1 : userData.maxEnergy;

		String energyText = String.format("%d / %d", energy, maxEnergy);
		// Labels are set only when their text changes, so repeated ticks with the same values do
		// no view work.
		if(!energyText.equals(energyLabel.getText().toString())) {
			energyLabel.setText(energyText);
		}
		
		String timerText = "";
	
		// The timer text stays empty when energy equals the clamped maximum. For example, 5 of 5
		// shows nothing, while 3 of 5 shows the increment and the time left.
		if(energy != maxEnergy) {
			timerText = String.format("+%d in %s",
					GameContext.instance().appConstants.energyIncrement,
					GameHeaderView.stringWithTimeFormat(userData.energyNextUpdateInSeconds()));
		}

		if(!timerText.equals(this.energyTimerLabel.getText().toString())) {
			this.energyTimerLabel.setText(timerText);
		}
	}
}
