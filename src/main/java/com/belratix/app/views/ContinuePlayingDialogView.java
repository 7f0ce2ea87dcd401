/*
 * Runs the end-of-level offer dialog. show fills the countdown layout from a BubbleItem and starts
 * a named game-loop timer that cycles an eight-frame animation. Each return to frame 1 steps a
 * numeric countdown, and reaching zero ends the offer. dismiss removes the timer and, unless
 * dialogLocked is set, asks the game activity for its failure dialog. A purchase either succeeds
 * and locks the dialog, or opens an out-of-currency dialog that pauses everything until its close
 * callback.
 */
package com.belratix.app.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;

public class ContinuePlayingDialogView extends DialogView implements DialogView.Delegate {

	public static final int COUNTDOWN_SECONDS = 10;
	public static final int LOSE_SECONDS = 5;
	
	private Button closeButton;
	private Button purchaseButton;
	private ImageView costImage;
	private TextView costLabel;
	private TextView bubbleCountLabel;
	private ImageView countdownImageView;
	private ImageView headerImageView;
	private TextView timerLabel;
	private TextView resultMessage;
	private ViewStub gameoverViewStub;
	private ViewStub countdownViewStub;
	
	/**
	 * dialogLocked is set after a purchase, or when the level is left, so dismiss skips the
	 * failure dialog and countdownFinished does nothing. isPaused freezes the animation and the
	 * countdown while the out-of-currency dialog is open.
	 */
	public boolean dialogLocked;
	private boolean isPaused;
	/**
	 * Counts down from COUNTDOWN_SECONDS, or from LOSE_SECONDS in showGameOver. step is the
	 * current animation frame, from 1 to 8.
	 */
	private int secondsRemaining;
	private int step;

	public BubbleItem item;
	
	public ContinuePlayingDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.continue_playing_dialog_view, this, true);
		initOutlets();
	}
	
	protected void initOutlets() {
		this.gameoverViewStub = (ViewStub) this.findViewById(R.id.gameover_view_stub);
		this.countdownViewStub = (ViewStub) this.findViewById(R.id.countdown_view_stub);
		
		this.closeButton = (Button) this.findViewById(R.id.close_button);
		ViewUtil.addTouchFeedback(closeButton);
		this.closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Closing ends the offer at once, the same way the countdown reaching zero does.
				countdownFinished();
			}
		});
	}
	
	public static ContinuePlayingDialogView dialog() {
		return new ContinuePlayingDialogView(CallCenter.getGameActivity());
	}

	//: DialogView
	@Override
	public void display() {
		super.display();
	}
	@Override
	public void dismiss() {
		// The name must match the one used in initTimers, or the animation keeps firing after the
		// dialog is gone.
		GameController.instance().removeGameLoopTimerSelector("ContinuePlayingDialogView.recursiveImageSequence()");
		
		if (!this.dialogLocked) {
			if (CallCenter.getGameActivity().levelModel != null) {
				CallCenter.getGameActivity().showGameOverFailureDialog();
			}
		}
		super.dismiss();
	}

	public void show(BubbleItem bubbleItem) {
		
		// Must run first, because it assigns the views used below. The stub can be inflated only
		// once, so show should be called once per instance.
		this.initCountDown();
		
		this.item = bubbleItem;
		// can either buy favor or cash
		if (bubbleItem.favorCost > 0) {
			costImage.setImageResource(ResourceHelper.getDrawable("icon_gem_small"));
		} else {
			costImage.setImageResource(ResourceHelper.getDrawable("icon_coin_small"));
		}
		
		// Uses the favor cost when it is non-zero, otherwise the cash cost. For example, favorCost
		// 0 and cost 500 shows "500".
		int itemCost = (bubbleItem.favorCost != 0) ? bubbleItem.favorCost : bubbleItem.cost;		
		this.costLabel.setText(String.valueOf(itemCost));
		
		if (bubbleItem.bonusType == BubbleItem.BonusType.BonusTypeRewind) {
			//display undo item
			bubbleCountLabel.setVisibility(View.INVISIBLE);
			headerImageView.setImageResource(R.drawable.header_hit_doom_bubble);
			purchaseButton.setBackgroundResource(R.drawable.btn_buy_undo);
		} else {
			// display extra balls as bonus
			this.bubbleCountLabel.setText("+" + (int)bubbleItem.bonusAmount);
			bubbleCountLabel.setVisibility(View.VISIBLE);
			headerImageView.setImageResource(R.drawable.header_ran_out_bubbles);
			purchaseButton.setBackgroundResource(R.drawable.btn_buy_bubbles_large);
		}
		
		// Unlocks before showing, so the countdown and dismiss take the failure path again.
		this.dialogLocked = false;

		super.show();
		
		this.secondsRemaining = ContinuePlayingDialogView.COUNTDOWN_SECONDS;
		// Starting at frame 1 makes the first timer tick show "10" at once.
		this.step = 1;
		this.initTimers();
	}

	private void initCountDown() {
	
		this.countdownViewStub.inflate();
		
		this.timerLabel = (TextView) this.findViewById(R.id.timer_label);
		this.bubbleCountLabel = (TextView) this.findViewById(R.id.bubble_count_label);
		this.costLabel = (TextView) this.findViewById(R.id.cost_label);
		
		this.countdownImageView = (ImageView) this.findViewById(R.id.countdown_image_view);
		this.costImage = (ImageView) this.findViewById(R.id.cost_image);
		this.purchaseButton = (Button) this.findViewById(R.id.purchase_button);
		ViewUtil.addTouchFeedback(this.purchaseButton);
		this.headerImageView = (ImageView) this.findViewById(R.id.header_image_view);
		
		this.purchaseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				purchaseEndGameItem();
			}
		});
	}
	
	private void initGameOver() {
		gameoverViewStub.inflate();
		resultMessage = (TextView) findViewById(R.id.result_message);
	}
	
	public void showGameOver(String gameOverMessage) {
		
		this.initGameOver();
		this.resultMessage.setText(gameOverMessage);
		
		super.show();
		
		// No game-loop timer is started here; a Handler calls countdownFinished once, 1000 ms
		// later. Handler() binds to the calling thread's Looper, so this must run on a Looper
		// thread.
		this.secondsRemaining = ContinuePlayingDialogView.LOSE_SECONDS;
		this.step = 1;
		Runnable countdownRunnable = new Runnable() {			
			@Override
			public void run() {
				countdownFinished();
			}
		};
		new Handler().postDelayed(countdownRunnable, 1000);
	}

	
	public void initTimers() {
		// Registered under the name that dismiss removes. Each tick draws one frame, so the
		// countdown steps once every eight ticks.
		GameLoopTimerSelector imageTimerSelector = GameLoopTimerSelector.timerSelector("ContinuePlayingDialogView.recursiveImageSequence()", 
				new Runnable() {
					@Override
					public void run() {
						recursiveImageSequence();
					}
				},
				0.0, 
				0.125, 
				true);
		
		GameController.instance().addGameLoopTimerSelector(imageTimerSelector);
	}
	
	private void recursiveCountdown() {	
		if (!this.isPaused) {
			// Called on frame 1 only. It shows 10, 9, ..., 1 on successive calls, and on the next
			// call finds 0. At 0 the count is reset to 10 and the offer ends. The label then still
			// shows "10" and the count drops to 9, so a locked dialog restarts from 10.
			if (this.secondsRemaining == 0) {
				
				if (this.secondsRemaining == 0) {
					this.secondsRemaining = ContinuePlayingDialogView.COUNTDOWN_SECONDS;
					this.countdownFinished();
				}
			}
			
			timerLabel.setText(String.valueOf(secondsRemaining));
			secondsRemaining--;
		}
	}
	
	private void recursiveImageSequence() {

		if (!this.isPaused) {
			// The wrap happens before drawing, so only anim_countdown_1 through anim_countdown_8
			// are used.
			if (this.step > 8) {
				this.step = 1;
			} 
			countdownImageView.setImageResource(ResourceHelper.getDrawable("anim_countdown_" + this.step));
			if (this.step == 1) {
				this.recursiveCountdown();
			}
			this.step++;
		}
	}
	public void countdownFinished() {

		// Has no effect once a purchase or leaving the level has locked the dialog.
		if (!this.dialogLocked) {
			CallCenter.getGameActivity();
			this.dismiss();
		}
	}
	

	
	// Methods
	
	protected void showOutOfCurrencyDialog() {
		
		ViewUtil.dontShowDialogsUntil = 0;
		
		DialogView view = OutOfCurrencyDialogView.viewForItem(this.getContext(), this.item);
		// With this dialog as delegate, dialogDidClose clears isPaused when the out-of-currency
		// dialog closes. Until then, the animation and the countdown hold.
		view.setDelegate(this);
		view.show();
		
		this.isPaused = true;
	}
	
	// Event Handlers
		
	public void purchaseEndGameItem() {
		GameActivity ga = CallCenter.getGameActivity();
		// Both balances must cover their costs. For example, favorCost 0 and cost 500 with 300
		// cash opens the out-of-currency dialog. The lock is set before dismiss, so the failure
		// dialog is skipped.
		if( (GameContext.instance().userInfo.favorAmount >= this.item.favorCost) && (GameContext.instance().userInfo.getCash() >= this.item.cost) ) {
			ga.purchasedEndGameItem(this.item);		
			dialogLocked = true;
			this.dismiss();
		} else {
			this.showOutOfCurrencyDialog();
		}
	}
	
	protected void dealloc() {
	}

	//: DialogView.delegate
	// called when dialog disappears
	public void dialogDidClose(View sender) {
		this.isPaused = false;
	}

}
