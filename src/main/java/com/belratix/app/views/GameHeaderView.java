/*
 * Builds the in-game top bar from an inflated layout and keeps its cash, gem and energy labels in
 * step with the shared GameContext singleton. Each tap handler either opens a store or quest
 * dialog or clears the selected island on WorldMap, and the gem and cash stores open only when
 * GameController reports it is ready for in-app purchases. Callers invoke refreshHeader
 * repeatedly. The cash and gem labels are rewritten only when their capped value changes, while
 * the energy countdown text is rebuilt on every call. The quest arrow starts hidden and is then
 * shown, flashed or hidden by the quest methods.
 */
package com.belratix.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.UserData;
import com.belratix.app.model.WorldMap;
import com.belratix.base.promotion.view.PromotionButtonView;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.casual.models.QuestManager;

public class GameHeaderView extends FrameLayout {
	public interface GameHeaderViewRefreshDelegate {
		public void refreshHeader();
	}
	public enum HudButtonType {
		CashButton,
		GemButton,
		EnergyButton,
		PromotionButton,
		BackButton,
	};

	private Context context;
	public PromotionButtonView promotionButtonView;
	private TextView cashLabel;
	private TextView gemLabel;
	private TextView energyLabel;
	private TextView energyTimerLabel;
	private boolean controlsDisabled;
	private View cashButton;
	private View gemButton;
	private View energyButton;
	private View backButton;
	private View questManagerButton;
	public boolean firstRun = true;
	private int lastDisplayedLevel = 0;
	/**
	 * Set once the timer label has been emptied, so at full energy the label is cleared only on
	 * the first refresh and not on every later call.
	 */
	boolean timerIsBlank;
	private ImageView questManagerArrow;
	String cachedCashString;
	String cachedGemString;
	/**
	 * Starts at -1 so that the first refreshHeader call sees a difference and writes the label,
	 * unless the capped amount is itself -1.
	 */
	long cachedCash = -1;
	long cachedGem = -1;
	public long oldCashValue;
	public long oldExperienceValue;
	private int timeForExpAnimation;
	private int timeForCashAnimation;

	public GameHeaderView(Context context) {
		super(context);
		initialize(context);
	}

	public GameHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	/**
	 * The layout is inflated into this frame with attachToRoot true, and each findViewById below
	 * depends on that having happened first. Each listener forwards to a public pressed method, so
	 * the same actions can also be run from code.
	 */
	protected void initialize(Context context) {
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.game_header_view, this, true);
		this.promotionButtonView = (PromotionButtonView)findViewById(R.id.promotion_button_view);
		this.cashLabel = (TextView)findViewById(R.id.cash_label);
		this.gemLabel = (TextView)findViewById(R.id.gem_label);
		this.energyLabel = (TextView)findViewById(R.id.energy_label);
		this.energyTimerLabel = (TextView)findViewById(R.id.energy_timer_label);
		this.cashButton = findViewById(R.id.cash_button);
		this.cashButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pressedCashButton();
			}});
		this.backButton = findViewById(R.id.back_button);
		this.backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pressedBackButton();
			}});
		this.gemButton = findViewById(R.id.gem_button);
		this.gemButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pressedGemButton();
			}});
		this.energyButton = findViewById(R.id.energy_button);
		this.energyButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pressedEnergyButton();
			}});
		this.questManagerButton = findViewById(R.id.quest_manager_button);
		this.questManagerButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pressedQuestManagerButton();
			}});
		this.questManagerArrow = (ImageView)findViewById(R.id.quest_manager_arrow);
		// The arrow stays hidden until showNewQuestArrow makes it visible.
		this.questManagerArrow.setVisibility(INVISIBLE);
	}
	/**
	 * The enabled check matters because refreshEnergy disables this button while energy equals its
	 * maximum, and this public method can be called directly even when the button is disabled.
	 */
	public void pressedEnergyButton() {
		if (this.energyButton.isEnabled()) {
			EnergyStoreDialogView.dialog(this.context).show();
		}
	}
	public void pressedGemButton() {
		if (GameController.readyForIAP()){
			GemStoreDialogView.showView(this.getContext());
		}
	}
	public void pressedCashButton() {
		if (GameController.readyForIAP()){
			CoinsStoreDialogView.showView(this.getContext());
		}
	}
	/**
	 * Opening the quest list also dismisses the quest arrow.
	 */
	public void pressedQuestManagerButton() {
		this.hideQuestArrow();
		QuestListDialogView.showView(this.getContext());
	}
	public void pressedBackButton() {
		WorldMap.instance().setSelectedIsland(null);
	}
	public void hideBackButton(boolean hide) {
		this.backButton.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
	}
	/**
	 * Cash is capped at maximumCoinsInBank before the comparison. A balance that stays above the
	 * cap therefore keeps the same cached value and does not reformat the label. Only a change in
	 * the capped value triggers formatting, with 6 passed to the formatter.
	 */
	public void refreshHeader() {
		//cash
		if (this.cachedCash != Math.min(GameContext.instance().userInfo.getCash(), GameContext.instance().appConstants.maximumCoinsInBank)) {
			this.cachedCash = Math.min(GameContext.instance().userInfo.getCash(), GameContext.instance().appConstants.maximumCoinsInBank);
			this.cachedCashString = StringUtil.friendlyStringForFractionalCashHighAmount(this.cachedCash,6,0);
			this.cashLabel.setText(this.cachedCashString);
		}
		//gems
		if (this.cachedGem != Math.min(GameContext.instance().userInfo.favorAmount,GameContext.instance().appConstants.maximumGemsInBank)) {
			this.cachedGem = Math.min(GameContext.instance().userInfo.favorAmount,GameContext.instance().appConstants.maximumGemsInBank);
			this.cachedGemString = StringUtil.friendlyStringForFractionalCashHighAmount(this.cachedGem,3,0);
			this.gemLabel.setText(this.cachedGemString);
		}
		//energy
		this.refreshEnergy();
	}
	/**
	 * maxEnergy is floored at 1, so a zero or negative configured maximum behaves as 1. The timer
	 * line shows the energy increment and the time to the next update; for example, an increment
	 * of 1 with 245 seconds left reads "+1 in 04:05".
	 */
	protected void refreshEnergy() {
		UserData userData = GameContext.instance().userInfo.userData;
		Integer energy = userData.energy();
		int maxEnergy = Math.max(userData.maxEnergy, 1);
		String energyText = energy.toString();

		// The enabled state is updated only together with a text change, so it tracks the energy
		// actually shown. Any energy other than the maximum, including energy above it, enables
		// the button.
		if (!this.energyLabel.getText().equals(energyText)) {
			this.energyLabel.setText(energyText);
			this.energyButton.setEnabled(energy != maxEnergy);
		}
		if (energy != maxEnergy) {
			//display incremental change
			Integer energyInc = GameContext.instance().appConstants.energyIncrement;
			energyText = "+" + energyInc.toString() + " in " + stringWithTimeFormat(GameContext.instance().userInfo.userData.energyNextUpdateInSeconds());
			this.energyTimerLabel.setText(energyText);
			this.timerIsBlank = false;
		}
		else {
			 if (this.timerIsBlank == false) {
				 this.energyTimerLabel.setText("");
				 this.timerIsBlank = true;
			 }
		}
	}

	/**
	 * Negative times give an empty string. Otherwise hours are dropped because minutes are taken
	 * modulo 60: 245 gives 04:05, and 3725 (1h 2m 5s) gives 02:05.
	 */
	protected static String stringWithTimeFormat(int time) {
		String s;
		if (time < 0) {
			s = "";
		} else {
			int sec = time % 60;
			int min = (time / 60) % 60;
			String sec_s;
			if (sec < 10) {
				sec_s = "0" + Integer.toString(sec);
			} else
				sec_s = Integer.toString(sec);

			String min_s;
			if (min < 10) {
				min_s = "0" + Integer.toString(min);
			} else
				min_s = Integer.toString(min);

			s = min_s + ":" + sec_s;
		}
		return s;
	}

	protected void animateQuestArrow(View v, int nTimes) {
		ViewUtil.flashArrow(v, nTimes, true);
	}

	/**
	 * The flash count depends on the questArrowDismiss feature: 20 flashes when it is on, 100
	 * otherwise.
	 */
	public void showNewQuestArrow() {
		questManagerArrow.setImageResource(R.drawable.new_quest_arrow);
		questManagerArrow.setVisibility(View.VISIBLE);
		if (GameController.instance().checkFeature("questArrowDismiss") == true) {
			animateQuestArrow(questManagerArrow,20);
		} else {
			animateQuestArrow(questManagerArrow,100);
		}

	}

	public void hideQuestArrow() {
		questManagerArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * The image swaps to the progress arrow only when the arrow is already visible, so a hidden
	 * arrow stays hidden.
	 */
	public void showProgressQuestArrow() {
		if(questManagerArrow.getVisibility() == View.VISIBLE) {
			questManagerArrow.setImageResource(R.drawable.progress_quest_arrow);
			questManagerArrow.setVisibility(View.VISIBLE);
			animateQuestArrow(questManagerArrow,10);
		}
	}

	/**
	 * The quest button is visible only while QuestManager reports at least one current quest.
	 */
	public void refreshQuestButtons() {
		boolean showQuestButton = QuestManager.instance().currentQuestCount() > 0;
		questManagerButton.setVisibility(showQuestButton ? View.VISIBLE : View.INVISIBLE);
	}
}
