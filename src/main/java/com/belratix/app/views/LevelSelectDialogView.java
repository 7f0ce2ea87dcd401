/*
 * Shows a level's name, star progress and up to three pre-game power-up bubbles, lets the player
 * toggle power ups, and starts the level once the selection is affordable and meets any tutorial
 * step. A single static instance is reused through dialog(), which re-runs initialize() to load
 * the island and level index. initialize() fills the views and subscribes to power-up toggle
 * notifications, and dismiss() unsubscribes. Toggles reach updateForSelection, which rechecks the
 * cost and tutorial rules. Play runs loadGame, which collects the selected power ups and hands
 * them, with the level, to the game through CallCenter before switching screens.
 */
package com.belratix.app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.contextmenuviews.radialcontextmenuview.RadialContextMenuView;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.app.model.LevelProgress;
import com.belratix.app.model.TutorialStep;
import com.belratix.app.model.UserData;
import com.belratix.app.utilities.Preloader;
import com.belratix.app.utilities.PurchaseManager;
import com.belratix.app.utilities.TutorialManager;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ContextMenu;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.ItemBase;
import com.belratix.dolphin.drive.ScreenMetrics;

import java.util.ArrayList;
import java.util.List;

/// Dialog to select pre game power ups and start a game level
public class LevelSelectDialogView extends MessageDialogView implements Preloader.PreloaderDelegate
{
	// Each level is a bubble
	private TextView levelNumber;
	private ImageView progressImage;

	/**
	 * Filled by loadGame from the selected bubbles, in bubble order, and handed to the game in
	 * setupGame.
	 */
	private List<BubbleItem> selectedPowerUps;

	// Power up bubbles
	private PreGamePowerUpView powerUp1View;
	private PreGamePowerUpView powerUp2View;
	private PreGamePowerUpView powerUp3View;

	// Cost of power ups
	private int totalCashCost;
	/**
	 * Both totals are reset and recomputed by each canAffordPowerUps call, so they are only
	 * meaningful right after that call.
	 */
	private int totalFavorCost;

	private RelativeLayout friendView1;
	private RelativeLayout friendView2;
	private RelativeLayout friendView3;
	private RelativeLayout friendView4;
	private RelativeLayout friendView5;

	private ImageView friendBubble1;
	private ImageView friendBubble2;
	private ImageView friendBubble3;
	private ImageView friendBubble4;
	private ImageView friendBubble5;

	private TextView friendName1;
	private TextView friendName2;
	private TextView friendName3;
	private TextView friendName4;
	private TextView friendName5;

	private TextView friendScore1;
	private TextView friendScore2;
	private TextView friendScore3;
	private TextView friendScore4;
	private TextView friendScore5;

	/**
	 * One shared dialog instance. dialog() reuses it while the same context is passed, and
	 * creates a new one when the context changes.
	 */
	private static LevelSelectDialogView instance;
	private View levelSelectContainer;
	private View cashButton;
	private View gemButton;
	private View energyButton;
	private View promotionButton;
	private ImageView playButton;
	private View boostInfoButton;
	private View backButton;
	private TextView powerCostLabel;
	public int currentLevelNumber;
	public Island island;

	/**
	 * Compared by reference in dialog(), and used as the parent context for the store and info
	 * dialogs opened from here.
	 */
	private Context context;

	/**
	 * Builds the container background: a radial gradient between two fixed colors whose radius is
	 * 300 density-independent pixels converted to pixels, e.g. 600 px at density 2.0.
	 */
	private GradientDrawable grad()
	{
		int [] colors = new int[] {0xff90eb8f,0xf033d8d9};
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		grad.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		float radius = 300 * AppBase.instance().getResources().getDisplayMetrics().density;
		grad.setGradientRadius(radius);
		return grad;
	}

	@Override
	public int getLayout() {
	    return R.layout.level_select_dialog_view;
	}

	/**
	 * Creates the dialog on first use or when the context changes. Every call re-initializes it for island i and level
	 * index k.
	 */
	public static LevelSelectDialogView dialog(Context context, Island i, int k) {
		// The context is compared by identity, so a dialog tied to a previous activity is never
		// reused for a new one.
		if ( LevelSelectDialogView.instance == null || LevelSelectDialogView.instance.context != context ) {
            LevelSelectDialogView.instance = new LevelSelectDialogView(context);
        }
		// Runs on every call, for both a reused and a new instance, so the shown level always
		// matches the arguments.
		LevelSelectDialogView.instance.initialize(i, k);
		return LevelSelectDialogView.instance;
	}

	private LevelSelectDialogView(Context context_) {
		super(context_);
		this.context = context_;
		initOutlets();
	}

	protected void initOutlets() {
		levelSelectContainer = findViewById(R.id.level_select_container);
		// The four HUD buttons are looked up with null checks, so the layout may omit any of them;
		// each present one routes its clicks to onHudButtonClicked.
		if ( levelSelectContainer != null ) {
            levelSelectContainer.setBackgroundDrawable(grad());
        }

		cashButton = findViewById(R.id.cash_button);
		if ( cashButton != null ) {
			cashButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					LevelSelectDialogView.this.onHudButtonClicked(v);
				}
			});
		}

		gemButton = findViewById(R.id.gem_button);
		if ( gemButton != null ) {
			gemButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					LevelSelectDialogView.this.onHudButtonClicked(v);
				}
			});
		}

		energyButton = findViewById(R.id.energy_button);
		if ( energyButton != null ) {
			energyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					LevelSelectDialogView.this.onHudButtonClicked(v);
				}
			});
		}

		promotionButton = findViewById(R.id.promotion_button);
		if ( promotionButton != null ) {
			promotionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					LevelSelectDialogView.this.onHudButtonClicked(v);
				}
			});
		}

		findViewById(R.id.header_view);
		levelNumber = (TextView)findViewById(R.id.level_number);
		progressImage = (ImageView)findViewById(R.id.progress_image);
		powerUp1View = (PreGamePowerUpView)findViewById(R.id.power_up1_view);
		powerUp2View = (PreGamePowerUpView)findViewById(R.id.power_up2_view);
		powerUp3View = (PreGamePowerUpView)findViewById(R.id.power_up3_view);
		// Play, boost info and back are used without null checks, so the layout must contain them.
		playButton = (ImageView)findViewById(R.id.play_button);
		ViewUtil.addTouchFeedback(playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LevelSelectDialogView.this.loadGame();
			}
		});

		boostInfoButton = findViewById(R.id.boost_info_button);
		boostInfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LevelSelectDialogView.this.boostInfoButtonTapped();
			}
		});

		powerCostLabel = (TextView)findViewById(R.id.power_cost_label);
		backButton = findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LevelSelectDialogView.this.dismiss();
			}		
		});
	    ScreenMetrics.adjustViewGroup(this);
	}
	
	// Custom initialization
	protected void initialize(Island levelIsland, int selectedLevelNumber) {
		// Both fields are set before setupIslandBubble, which reads them.
		island = levelIsland;
		currentLevelNumber = selectedLevelNumber;
		setupIslandBubble();
		// Paired with removeObserver in dismiss(); while subscribed, each toggle of a
		// PreGamePowerUpView calls updateForSelection.
		NSNotificationCenter.defaultCenter().addObserver(this,"updateForSelection","didReceivePreGamePowerUpNotification");
	}

	// Check if the level tutorial asks the player to choose a power up
	protected boolean tutorialPowerUpsExist() {
		// True only when a tutorial is running and this level's pre-game steps include a
		// choose-power-up step; every other case gives false.
		LevelDescriptor ld = island.levels().get(currentLevelNumber);
		if (TutorialManager.instance().tutorial != null && ld.levelTutorial != null && ld.levelTutorial.preGameSteps != null) {
			for (TutorialStep ts : ld.levelTutorial.preGameSteps) {
				if (ts.actionType == TutorialStep.TutorialActionType.TutorialActionTypeChoosePowerUp) {
					return true;
				}
			}
		}
		return false;
	}

	// See if the tutorial has the player select all of the power ups they need to
	protected boolean checkTutorialPowerUpsSelected() {
		// Starts true, so Play is allowed when no tutorial is running, the level index is past the
		// end of the list, or the level has no pre-game steps.
		boolean haveSelected = true;
		LevelDescriptor ld = currentLevelNumber < island.levels().size() ? island.levels().get(currentLevelNumber) : null;
		PreGamePowerUpView[] views = new PreGamePowerUpView[3];
		views[0] = powerUp1View;
		views[1] = powerUp2View;
		views[2] = powerUp3View;

		if (TutorialManager.instance().tutorial != null) {			
			if ( ld != null ) {
				if ( ld.levelTutorial != null ) {
					if ( ld.levelTutorial.preGameSteps != null ) {
				        for (TutorialStep ts : ld.levelTutorial.preGameSteps) {
							if (ts.actionType == TutorialStep.TutorialActionType.TutorialActionTypeChoosePowerUp) {
								// See if it is in our selected power ups, if not, force 'Play' to do nothing
								boolean powerUpIsSelected = false;
								// Each choose-power-up step needs a selected bubble whose power-up
								// id equals the first entry of the step's context. For example,
								// context [12] with selected ids 5 and 12 passes. A step with an
								// empty context can never pass.
								for(int i = 0; i < views.length; i++) {
									if ( views[i].selected ) {
										BubbleItem powerUp = views[i].powerUp;
										if ( ts.context.size() > 0 ) {
											Integer contextId = (Integer)ts.context.get(0);
											if ( powerUp.id == contextId.intValue() ) {
												powerUpIsSelected = true;
												break;
											}
										}
									}
								}
								// One unmet step is enough to fail, so the outer loop stops here.
								if (!powerUpIsSelected) {
									haveSelected = false;
									break;
								}
							}
						}
					}
				}
			}
		}
		return haveSelected;
	}

	protected boolean canPlay() {
		// canAffordPowerUps runs first and refreshes the cost totals; if it fails, the tutorial
		// check is skipped.
		return this.canAffordPowerUps() && this.checkTutorialPowerUpsSelected();
	}

	// Tell the user that they don't have enough for power ups, and give them options
	protected void displayCantAffordPowerUps(int cashNeeded, int gemsNeeded) {
		DialogView view = OutOfCurrencyDialogView.viewForCost(context, cashNeeded, gemsNeeded);
		view.show();
	}

	// Customize the view based on the users selection
	public void updateForSelection(NSNotificationCenter.NSNotification notification) {
		// The notification object is the power-up view the player just toggled.
		PreGamePowerUpView powerUpView = (PreGamePowerUpView)notification.object;
		// Make sure that they have chosen at least the right ones
		this.playButton.setEnabled(checkTutorialPowerUpsSelected());
		
		// If the new total is too expensive, the out-of-currency dialog opens and only that one
		// toggle is undone.
		if (!this.canAffordPowerUps()) {
			this.displayCantAffordPowerUps(this.totalCashCost,this.totalFavorCost);
			powerUpView.setSelected(false);
		}
	}

	protected void setupIslandBubble() {
		// Progress is looked up by island key and may be absent, in which case zero stars are
		// shown.
		IslandProgress ip =  (IslandProgress) GameContext.instance().userInfo.userData.islandProgress.get(Island.islandKey(island.islandNumber));
		List<LevelDescriptor> levels = this.island.levels();
        // Falls back to the first level when the index is past the end, for both the name and the
        // power ups; the star lookup still uses the requested index.
        LevelDescriptor ld = levels.get(0);
        if(currentLevelNumber < levels.size())
        	ld = levels.get(this.currentLevelNumber);
		levelNumber.setText(ld.name);
		int stars = 0;				
		if ( ip != null ) {
			if ( ip.levelProgress != null ) {
				LevelProgress lp = (LevelProgress) ip.levelProgress.get(Island.levelKey(this.currentLevelNumber));
				if ( lp != null ) {
					stars = lp.stars;
				}
			}
		}
		String starImage = "";
		// Zero, one and two stars each pick their own image; any other value, negatives included,
		// picks the three-star image.
		switch(stars) {
			case 0:
				starImage = "star_progress_large_0";
				break;
			case 1:
				starImage = "star_progress_large_1";
				break;
			case 2:
				starImage = "star_progress_large_2";
				break;
			default:
				// 3+
				starImage = "star_progress_large_3";
				break;
		}
		progressImage.setImageResource(ResourceHelper.getDrawable(starImage));

		if ( ld != null ) {
			this.updatePowerUps(ld);
		}

		// Runs after updatePowerUps has deselected every bubble, so Play starts disabled whenever
		// a running tutorial requires a power up for this level.
		this.playButton.setEnabled(this.checkTutorialPowerUpsSelected());
	}

	private void updatePowerUps(LevelDescriptor ld) {
		// Each update starts by hiding and deselecting all three bubbles, so no selection carries
		// over from an earlier level.
		PreGamePowerUpView[] views = new PreGamePowerUpView[3];
		views[0] = powerUp1View;
		views[1] = powerUp2View;
		views[2] = powerUp3View;

		for(int i = 0; i < views.length; i++) {
			views[i].setVisibility(View.INVISIBLE);
			views[i].setSelected(false);
		}

		if ( ld.preGamePowerUps != null ) {
			int i = 0;
			// setup for all of our power ups				
			for (String n : ld.preGamePowerUps) {
				// Each entry is parsed as an integer item id and assigned to the bubbles in list
				// order; a non-numeric entry throws NumberFormatException.
				BubbleItem temp = (BubbleItem)ItemBase.loadById(Integer.parseInt(n));
				views[i].powerUp = temp;
				views[i].refresh();
				i++;
			}
		}
	}

	private boolean canAffordPowerUps() {
		// The totals are zeroed first so repeated calls don't accumulate. Example: selected
		// bubbles costing 100 cash/0 favor and 50 cash/2 favor give totals of 150 and 2.
		totalCashCost = 0;
		totalFavorCost = 0;
		PreGamePowerUpView[] views = new PreGamePowerUpView[3];
		views[0] = powerUp1View;
		views[1] = powerUp2View;
		views[2] = powerUp3View;
		for(int i = 0; i < views.length; i++) {
			if ( views[i].selected ) {
				totalCashCost += views[i].powerUp.cost;
				totalFavorCost += views[i].powerUp.favorCost;
			}
		}
		return PurchaseManager.checkIfUserCanAfford(totalCashCost, totalFavorCost);
	}

	protected void setupGame() {
		// The game screen takes the level, island and power ups from CallCenter, so they are
		// stored before goToGame.
		CallCenter.set("GameActivity", "currentLevelNumber", this.currentLevelNumber);
		CallCenter.set("GameActivity", "currentIsland", this.island);
		CallCenter.set("GameActivity", "selectedPowerUps", this.selectedPowerUps);
		GameController.instance().goToGame();
		// The context menu view is cast to RadialContextMenuView here and in dismiss(), so the
		// current menu must be one.
		RadialContextMenuView regionalMapView = (RadialContextMenuView)ContextMenu.menu().menuView();
		regionalMapView.clearAllAnimations();
		this.dismiss();
	}

	public void dismiss() {
		// Keep the tutorial running while a processing overlay is showing
		if (!ViewUtil.isProcessingShowing())
			TutorialManager.instance().stop();
		
		// Undoes the subscription from initialize(), so a hidden dialog no longer reacts to
		// power-up toggles.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		RadialContextMenuView dv = (RadialContextMenuView)ContextMenu.menu().menuView();
        // Menu items are unlocked on every dismissal, whether the player backs out or starts the
        // game.
        dv.unlockMenuItems();
		ViewUtil.hideOverlay(this);
	}

	// Start the game shortly after preloading has finished
	public void preloadComplete() {
		// new Handler() binds to the calling thread's Looper, so setupGame runs on that thread 300
		// ms later.
		Handler handler = new Handler();
		Runnable r = new Runnable() { public void run() { LevelSelectDialogView.this.setupGame(); } };
		handler.postDelayed(r, 300);
	}

	protected void loadGame() {
		// Select a bunch of power ups, then play the level
		SoundEffect.play("bubble_menu_pop_1");
		// Affordability is checked first so the out-of-currency dialog can open. canPlay repeats
		// that check and adds the tutorial rule, so an unmet tutorial step makes Play do nothing.
		if ( !this.canAffordPowerUps() ) {
			this.displayCantAffordPowerUps(this.totalCashCost,this.totalFavorCost);
		}
		else if ( this.canPlay() ) {
			// A fresh list on each play, holding the selected power ups in bubble order.
			selectedPowerUps = new ArrayList<BubbleItem>();
			PreGamePowerUpView[] views = new PreGamePowerUpView[3];
			views[0] = powerUp1View;
			views[1] = powerUp2View;
			views[2] = powerUp3View;
			for(int i = 0; i < views.length; i++) {
				if ( views[i].selected ) {
					selectedPowerUps.add(views[i].powerUp);
				}
			}
			
			this.setupGame();
		}		
	}

	public void boostInfoButtonTapped() {
		// Passes the level's raw id strings, so the info dialog lists the same boosts as the
		// bubbles.
		LevelDescriptor ld = this.island.levels().get(currentLevelNumber);
		BoostInfoDialogView dialog = BoostInfoDialogView.dialogWithItemIds(context, ld.preGamePowerUps);
		dialog.show();
	}

	public void updateAfterTutorialStart() {
		LevelDescriptor ld = this.island.levels().get(currentLevelNumber);
		// The button shows only when the level has pre-game power ups and no tutorial step asks
		// the player to choose one; INVISIBLE keeps its layout space.
		boolean boostInfoVisible = (ld != null && ld.preGamePowerUps != null && ld.preGamePowerUps.size() > 0 && !this.tutorialPowerUpsExist());
		boostInfoButton.setVisibility(boostInfoVisible ? View.VISIBLE : View.INVISIBLE);
	}

	public void playButtonPressed() {
		SoundEffect.play("bubble_pop_04");		
	}

	public void pressedCashButton() {
		// The store opens only once GameController reports that in-app purchases are ready;
		// otherwise the tap is ignored.
		if (GameController.readyForIAP()) {
			com.belratix.casual.views.CoinsStoreDialogView.showView(context);
		}
	}

	public void pressedGemButton() {
		if (GameController.readyForIAP()) {
			GemStoreDialogView.showView(context);
		}	
	}

	public void pressedEnergyButton() {
		UserData userData = GameContext.instance().userInfo.userData;
		int currentEnergy = userData.energy();
        // Max is clamped to at least 1. The energy store opens only when energy differs from that
        // max: with max 5, energy 3 opens it and energy 5 does not.
        int maxEnergy = Math.max(userData.maxEnergy, 1);
        if ( currentEnergy != maxEnergy ) {
            EnergyStoreDialogView.dialog(context).show();
        }
	}

	/**
	 * Buttons are matched by identity against the stored outlets, and a view matching none of the
	 * four is ignored.
	 */
	private void onHudButtonClicked(View v) {
		// we've received a click, we have to forward it to the home activity
		if ( v == cashButton ) {
			HomeActivity.instance().onHudButtonPressed(GameHeaderView.HudButtonType.CashButton);
		}
		else if ( v == gemButton ) {
			HomeActivity.instance().onHudButtonPressed(GameHeaderView.HudButtonType.GemButton);
		}
		else if ( v == energyButton ) {
			HomeActivity.instance().onHudButtonPressed(GameHeaderView.HudButtonType.EnergyButton);
		}
		else if ( v == promotionButton ) {
			HomeActivity.instance().onHudButtonPressed(GameHeaderView.HudButtonType.PromotionButton);
		}
	}
}
