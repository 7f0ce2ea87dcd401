/*
 * Runs one bubble-shooter level on screen. It builds a level model from the selected island and
 * level, sets up scene-layer cameras, the launcher and assistant avatars, the guide line and the
 * background, and wires the HUD buttons for pause, fire, swap and power-ups. Touches reach
 * guide-line updates and throws through the raw input handler and notification-center callbacks. A
 * game-loop timer calls simulate to launch queued shots and to notice the end of a win. Game-over
 * notifications run a two-pass choice between success, a continue-playing offer and failure, which
 * then settles stars, rewards, energy and island unlocks. A polling runnable reveals the view only
 * once textures and preloading are done, and didJumpOutOfPage undoes the setup, refunding energy
 * when the level was abandoned.
 */
package com.belratix.app.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.AppOffset;
import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.AssistantAvatar;
import com.belratix.app.model.Baby;
import com.belratix.app.model.BackgroundModel;
import com.belratix.app.model.BubbleAvatar;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.GuideLine;
import com.belratix.app.model.HugeTextDriveModel;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LauncherAvatar;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.app.model.LevelProgress;
import com.belratix.app.model.ScoreDisplayDriveModel;
import com.belratix.app.model.UserData;
import com.belratix.app.model.WorldMap;
import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.app.techdemo.views.LevelDriveStar;
import com.belratix.app.utilities.Preloader;
import com.belratix.app.utilities.PurchaseManager;
import com.belratix.app.utilities.RemainingBubblesLauncher;
import com.belratix.app.utilities.TutorialManager;
import com.belratix.app.utilities.VerticalCameraScroller;
import com.belratix.app.views.AssistantAvatarDriveStar;
import com.belratix.app.views.BoostInfoDialogView;
import com.belratix.app.views.ContinuePlayingDialogView;
import com.belratix.app.views.GameHeaderView;
import com.belratix.app.views.GamePauseDialogView;
import com.belratix.app.views.InGamePowerUpItemView;
import com.belratix.app.views.LauncherAvatarDriveStar;
import com.belratix.app.views.LevelCompletedDialogView;
import com.belratix.app.views.LevelFailedDialogView;
import com.belratix.app.views.OutOfCurrencyDialogView;
import com.belratix.app.views.QuitConfirmDialogView;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.ProcessingView;
import com.belratix.base.view.TitleScreenView;
import com.belratix.casual.activity.GameActivityBase;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.controllers.InputHandling.RawInputHandler;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.casual.models.ItemBase;
import com.belratix.casual.models.LevelListener;
import com.belratix.casual.models.QuestManager;
import com.belratix.casual.util.CommonUtil;
import com.belratix.casual.views.GLView;
import com.belratix.dolphin.drive.Camera;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.InputHandlerBase;
import com.belratix.dolphin.drive.SceneLayer;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends GameActivityBase implements GameHeaderView.GameHeaderViewRefreshDelegate, LevelListener, InputHandlerBase, Preloader.PreloaderDelegate {

	/**
	 * Name under which both the baby win sequence and the delayed lose dialog are registered, so
	 * removing this name cancels whichever of the two is running.
	 */
	private static final String babyTimerSelectorName = "GameActivity.baby";

	/**
	 * Name of the timer that calls simulate. handleFinishScrolling adds it once, and it is removed
	 * when the level is left or in dealloc.
	 */
	private static final String timerSelectorName = "GameActivity.main";

	/**
	 * Layers whose cameras setupCamera switches to 3D with shared near and far planes;
	 * "background" and "foreground" are then positioned again with their own targets.
	 */
	private static String[] sceneLayers;
	static {
		DriveEngine.currentScene();
		sceneLayers = (new String[] {"main", "background", "foreground" });
	}

	/**
	 * World z of the launcher and the assistant. setupLevel derives it from the level's default
	 * camera z plus the launcher offset, handleVerticalCameraScroll shifts it, and bubble setup
	 * and particle effects read it.
	 */
	public float avatarZ;

	// game model
	public LevelModel levelModel;

	private BackgroundModel background;
	public Island currentIsland;
	/**
	 * Items chosen before the level starts; initLevelModel adds each one to the model, raises its
	 * count and charges its price.
	 */
	public List<BubbleItem> selectedPowerUps;
	/**
	 * Index into the current island's level list, read by initLevelModel.
	 */
	public int currentLevelNumber;
	/**
	 * Set by resumeGame; when true the reveal poll builds the level, starts the initial camera
	 * scroll and calls didJumpIntoPage.
	 */
	public boolean shouldReload;

	// input handling
	public boolean motionFlagAvatarWinFinished;
	private boolean motionFlagShouldLaunchProjectile;
	private View fireButton;

	// VC subviews
	public GamePauseDialogView gamePauseDialogView;
	private ProcessingView overlay;
	private View pauseButton;
	private ImageView powerUpButton1;
	private ImageView powerUpButton2;
	private ImageView autoPowerUpButton1;
	private ImageView autoPowerUpButton2;
	private ImageView autoPowerUpButton3;
	private ImageView powerUpContainer;
	private TextView powerUpCount1;
	private TextView powerUpCount2;
	private TextView levelScore;
	private TextView levelTopScore;
	private View overlayMessageView;
	private TextView overlayMessageLabel;
	private ImageView overlayPoint;
	private TextView currentLevelLabel;
	/**
	 * Star-fill margins and size as they are after screen scaling in init; setCurrentLevelScore
	 * computes every new fill height and top margin from this rectangle.
	 */
	private Rect starFillOriginalSize;
	private ImageView starFill;

	private TextView scoreMultiplierLabel;
	private TextView extraBubblesLabel;
	private HugeTextDriveModel hugeTextDriveModel;

	private View gameHeaderView;
	private View gameFooterView;
	
	// in game power up views
	private ViewStub inGamePowerUpItemView1;
	private ViewStub inGamePowerUpItemView2;
	private ViewStub inGamePowerUpItemView3;
	private ImageView inGamePowerButtonImage;
	private View inGamePowerShowButton;
	private View inGamePowerUpView;
	/**
	 * Mirrors the menu state set by enableMenu; the power-up drawer only opens or closes while it
	 * is true.
	 */
	private boolean inGamePowerUpViewEnabled;
	private List<InGamePowerUpItemView> inGamePowerUpViews;
	private Button inGamePowerTopHelperButton;
	private Button inGamePowerSubHelperButton;
	private Button hideInGamePowerUpButton;
	private TextView gemLabel;
	private RemainingBubblesLauncher remainingBubblesLauncher;
	private View boostInfoButton;
	
	// LowBubblesView
	private View lowBubblesOverlayView;
	private View lowBubblesButton;
	private TextView lowBubblesCountLabel;
	private ImageView lowBubblesCostImageView;
	private TextView lowBubblesCostLabel;

	// VC model view
	public GuideLine guideLine;
	public LauncherAvatar avatar;
	private AssistantAvatar assistantAvatar;
	public ScoreDisplayDriveModel scoreDisplayDriveModel;

	// animation state
	private boolean isUILocked;
	private boolean finishShowingStartText;
	private boolean isShowingRewindText;

	private long oldCashWonValue;
	private int timeForCashWonAnimation;
	private boolean showLevelUpAnimation;
	private long levelUpBonus;

	private int currentBabyIndex; // index of the next baby to animate

	/**
	 * Maps a button slot to its item using string keys: "0" and "1" for the two manual buttons,
	 * "2" to "4" for the three auto-apply buttons.
	 */
	private StormHashMap powerUpButtonMap;

	public Integer currentLevelScore;

	/**
	 * Set when leftover bubbles are being fired at game over; the second pass of
	 * handleGameOverShowDialog then makes the final success or failure decision and clears it.
	 */
	private boolean shouldShowCompletionDialog;

	private ContinuePlayingDialogView continuePlayingDialog;

	/**
	 * Null while the level can still be won. Otherwise it holds the failure text from the
	 * game-over notification or one of the app's failure strings, which handleFailure and
	 * showEndGameLoseDialog compare against.
	 */
	private String failureReason;
	private boolean isShowingPowerUpMenu;

	/**
	 * Makes the end dialogs settle the game state only once, and decides whether leaving the page
	 * counts as abandoning the level.
	 */
	private boolean showedEndOfLevelDialog;

	private ImageView animationImageView;
	private boolean preloaded;
	private TitleScreenView titleScreenView;
	/**
	 * True between a successful resetForLevel and destructLevel; it keeps resetForLevel from
	 * building twice and limits didJumpOutOfPage's teardown to a level that was built.
	 */
	private boolean hasBeenSetup;
	/**
	 * Set when a rewind is obtained; the checkpoint is applied in hugeTextShowing past the
	 * midpoint of the rewind text, which then clears it.
	 */
	public boolean pendingRewind;

	/**
	 * Becomes true only in the preloader callback; the reveal poll waits for it as well as for the
	 * texture queue.
	 */
	private boolean preloadCompleted;

	private Button fireHelperButton;

	private Button swapButton;

	private Button hideHelperButton;

	private View swapHelperButton;

	private GameLoopTimerSelector timerSelector;

	private GameLoopTimerSelector babyTimerSelector;

	/**
	 * Reused for the shot direction and then for the pending bubble's start point, so a launch
	 * allocates no vertex.
	 */
	final Vertex cachedVertex = Vertex.make();

	public boolean gameOverShowedDialog;

	private Button inGamePowerHelperButton;

	private boolean showingInGamePowerUpView;

	public boolean showingGamePauseDialogView;

	/**
	 * Index of the previous throw sound, so playThrowSound can avoid playing the same one twice in
	 * a row.
	 */
	private int lastThrowSoundIndex;

	public boolean destroyedLevel = false;

	/**
	 * Handler and runnable are kept as fields so showPowerUpOverlay can cancel a fade that is
	 * still pending before posting a new one.
	 */
	private final Handler showPowerUpOverlayHandler = new Handler();
	private final Runnable fadeoutPowerUpOverlayRunnable = new Runnable() {
		public void run() {
			fadeoutPowerUpOverlay();
		}
	};

	// singleton accessor
	private static GameActivity instance;

	/**
	 * Returns the activity stored in onCreate; it is null until the first onCreate.
	 */
	public static GameActivity instance() {
		return instance;
	}

	public void setMotionFlagShouldLaunchProjectile(boolean motionFlagShouldLaunchProjectile) {
		this.motionFlagShouldLaunchProjectile = motionFlagShouldLaunchProjectile;
	}

	public int getLayout() {
		return R.layout.main_activity;
	}

	/**
	 * Called from onCreate. It inflates the layout, finds the views and attaches their click
	 * handlers, and only then builds the level model, because later setup code uses these views.
	 */
	@Override
	protected void init() {
		AppBase.markTime("GameActivity init start");
		super.init();

		// inflate container
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View containerView = li.inflate(getLayout(), null, false);

		addContentView(containerView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// When arriving from the home screen, preloading restarts with this activity as its
		// delegate, so preloadCompleted turns true only when preloadComplete is called back.
		if (HomeActivity.instance().jumpingHomeToGameActivity) {
			preloadCompleted = false;
			Preloader.instance().preloadLevelStart();
			Preloader.instance().checkPreloadingWithDelegate(this);
			NSNotificationCenter.defaultCenter().postNotification(
					"didReceiveStartGameNotification", null);
		}
		
		// setup views
		this.pauseButton = this.findViewById(R.id.pause_button);
		this.pauseButton.setOnClickListener(
			new View.OnClickListener() { public void onClick(View v) { pausePressed(); } });

		this.levelScore = (TextView) this.findViewById(R.id.level_score);
		this.levelTopScore = (TextView) this.findViewById(R.id.level_top_score);

		swapHelperButton = this.findViewById(R.id.swap_helper_button);
		swapHelperButton.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View v) { swap(); }});
		
		fireButton = this.findViewById(R.id.fire_button);
		fireButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) { launchProjectileFromButton(); }});

		this.gameHeaderView = this.findViewById(R.id.game_header_view);
		this.gameFooterView = this.findViewById(R.id.game_footer_view);

		this.autoPowerUpButton1 = ((ImageView) this.findViewById(R.id.auto_power_up_button1));
		// These buttons are optional in the layout, hence the null checks. All five power-up
		// buttons share selectPowerUp, which finds the slot by comparing the sender with each
		// button.
		if (this.autoPowerUpButton1!=null) {
			this.autoPowerUpButton1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { selectPowerUp(v); }});
		}

		this.autoPowerUpButton2 = ((ImageView) this.findViewById(R.id.auto_power_up_button2));
		if (this.autoPowerUpButton2!=null) {
			this.autoPowerUpButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { selectPowerUp(v); }});
		}

		this.autoPowerUpButton3 = ((ImageView) this.findViewById(R.id.auto_power_up_button3));
		if (this.autoPowerUpButton3!=null) {
			this.autoPowerUpButton3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { selectPowerUp(v); }});
		}

		this.powerUpButton1 = ((ImageView) this.findViewById(R.id.power_up_button1));
		if (this.powerUpButton1!=null) {
			this.powerUpButton1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { selectPowerUp(v); }});
		}

		this.powerUpButton2 = ((ImageView) this.findViewById(R.id.power_up_button2));
		if (this.powerUpButton2!=null) {
			this.powerUpButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { selectPowerUp(v); }});
		}

		this.powerUpCount1 = ((TextView) this.findViewById(R.id.power_up_count1));
		this.powerUpCount2 = ((TextView) this.findViewById(R.id.power_up_count2));
		this.powerUpContainer = (ImageView)this.findViewById(R.id.power_up_container);
		
		lowBubblesOverlayView = this.findViewById(R.id.low_bubbles_overlay_view);
		// Starts hidden; updateBubblesRemainingLabel shows it when few bubbles remain, and
		// handleGameOver hides it again.
		lowBubblesOverlayView.setVisibility(View.INVISIBLE);
		
		lowBubblesButton = this.findViewById(R.id.low_bubbles);
		if (lowBubblesButton!=null) {
			lowBubblesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { buyMorePressed(); }});
		}
		
		lowBubblesCountLabel = ((TextView) this.findViewById(R.id.low_bubbles_count_label));
		lowBubblesCostImageView = ((ImageView) this.findViewById(R.id.low_bubbles_cost_image_view));
		lowBubblesCostLabel = ((TextView) this.findViewById(R.id.low_bubbles_cost_label));

		this.starFill = ((ImageView) this.findViewById(R.id.star_fill));

		this.overlayMessageView = this.findViewById(R.id.overlay_message_view);
		this.overlayMessageLabel = ((TextView) this.findViewById(R.id.overlay_message_label));
		this.overlayPoint = ((ImageView)this.findViewById(R.id.overlay_point));

		this.scoreMultiplierLabel = (TextView)this.findViewById(R.id.score_multiplier_label);
		this.extraBubblesLabel = (TextView)this.findViewById(R.id.extra_bubbles_label);

		this.currentLevelLabel = (TextView)this.findViewById(R.id.current_level_label);

		this.inGamePowerUpItemView1 = (ViewStub)this.findViewById(R.id.in_game_power_up_item_view1);
		this.inGamePowerUpItemView2 = (ViewStub)this.findViewById(R.id.in_game_power_up_item_view2);
		this.inGamePowerUpItemView3 = (ViewStub)this.findViewById(R.id.in_game_power_up_item_view3);
		this.inGamePowerButtonImage = (ImageView)this.findViewById(R.id.in_game_power_button_image);
		this.inGamePowerUpView = (View)this.findViewById(R.id.in_game_power_up_view);
		this.inGamePowerSubHelperButton = (Button)this.findViewById(R.id.in_game_power_sub_helper_button);
		this.inGamePowerTopHelperButton = (Button)this.findViewById(R.id.in_game_power_top_helper_button);

		this.inGamePowerShowButton = this.findViewById(R.id.in_game_power_show_button);
		this.inGamePowerShowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showInGamePowerUpView(); }
		});

		this.boostInfoButton = this.findViewById(R.id.boost_info_button);
		this.boostInfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showInGameBoostInfoDialog();}
		});

		this.hideHelperButton = (Button)this.findViewById(R.id.hide_helper_button);
		this.hideHelperButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) { hideInGamePowerUpView();}});

		this.hideInGamePowerUpButton = (Button)this.findViewById(R.id.hide_in_game_power_up_button);
		this.hideInGamePowerUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { hideInGamePowerUpView();}});

		this.gemLabel = (TextView)this.findViewById(R.id.gem_label);
		this.infoLabel = (TextView)this.findViewById(R.id.info_label);

		this.startRefreshInfoHeaderTimer();

		// Scaling runs before the star-fill margins are read, so the saved rectangle holds the
		// scaled values that setCurrentLevelScore writes back.
		ScreenMetrics.adjustViewGroup(containerView);

		if (this.starFill != null) {
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)this.starFill.getLayoutParams();
			this.starFillOriginalSize = new Rect(param.leftMargin, param.topMargin, param.width, param.height);
		}

		// The model is built last so every view above exists; it may redirect to the lobby instead
		// when no island is selected.
		this.initLevelModel();

		AppBase.markTime("GameActivity init end");
	}

	private void initLevelModel() {
		initLevelModel(true);
	}
	
	/**
	 * Resolves the island, falling back to the world map's selection and leaving for the lobby
	 * when there is none. It then builds the model from the level's JSON, loads its bubble
	 * textures, adds the chosen items and hands the start to the game controller. shouldCollect is
	 * false only from restart(false), which skips the texture garbage collection.
	 */
	private void initLevelModel(boolean shouldCollect) {
		AppBase.markTime("GameActivity initLevelModel start");

		if (shouldCollect) {
			TextureManager.instance.forceGarbageCollect();
		}
		if (currentIsland == null) {
			if (WorldMap.instance().selectedIsland == null) {
				// need to goto the LobbyActivity
				GameController.instance().goToLobby();
				return;
			} else {
				currentIsland = WorldMap.instance().selectedIsland;
			}
		}

		LevelDescriptor ld = (LevelDescriptor) currentIsland.levels().get(currentLevelNumber);
		this.levelModel = new LevelModel(ld.levelJSON, this.currentIsland.islandNumber,
				this.currentLevelNumber, ld);

		((LevelDriveStar)this.levelModel.associatedView()).loadBubbleTextures();

		if (this.selectedPowerUps != null) {
			for (BubbleItem powerUp : this.selectedPowerUps) {
				this.levelModel.powerUps.add(powerUp);

				// Counts are keyed by the bonus type's ordinal: two chosen items of the same type
				// with bonusAmount 1 each give that type a count of 2.
				this.levelModel.powerUpCount.increment(powerUp.bonusType.ordinal(), (int) powerUp.bonusAmount);

				// Prices are passed as positive amounts here and in the purchase paths, while the
				// rewards in updateGameStateForGameOver are passed negated.
				GameContext.instance().userInfo.adjustCashAmount(powerUp.cost);
				GameContext.instance().userInfo.adjustFavorAmount(powerUp.favorCost);
			}
		}

		// need to start the level
		GameController.instance().startLevel(levelModel.islandNumber,levelModel.levelNumber, levelModel.powerUps);

		AppBase.markTime("GameActivity initLevelModel end");
	}

	/**
	 * The singleton is set before super.onCreate and init run, so anything they reach through
	 * instance() already sees this activity.
	 */
	@Override
	public void onCreate() {
		AppBase.markTime("GameActivity onCreate");
		GameActivity.instance = this;

		super.onCreate();

		CallCenter.registerGameActivity(this);
		init();

		// The button map is created after init; it is first filled in resetForLevel's power-up
		// setup, which the reveal poll reaches later.
		this.powerUpButtonMap = new StormHashMap();
		this.glview.setFrameRate(60.0F);

		// While the home screen still shows its title screen, a title view covers this activity
		// until the reveal poll removes it and hides the home one.
		if (HomeActivity.instance().titleScreenView != null) {
			titleScreenView = new TitleScreenView(this);
			this.addContentView(titleScreenView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}

	/**
	 * Only completing the last level (index size - 1) unlocks children. Only children that have no
	 * progress entry yet and are not coming soon get a fresh unlocked entry.
	 */
	protected void unlockNextLevel() {
		IslandProgress ip = (IslandProgress) GameContext.instance().userInfo.userData.islandProgress.get(Island.islandKey(levelModel.islandNumber));
		// The highest completed level only ever rises.
		if (ip.maxLevelCompleted < levelModel.levelNumber) {
			ip.maxLevelCompleted = levelModel.levelNumber;
		}

		WorldMap world = WorldMap.instance();
		IslandData islandData = (IslandData) GameContext.instance().islands.get(Island.islandKey(levelModel.islandNumber));
		// Example: on an island with 8 levels, only completing level index 7 reaches the child
		// loop.
		if (levelModel.levelNumber == islandData.levels.size() - 1) {
			// this is the last level
			for (Integer childId : islandData.childIds) {
				IslandData childData = (IslandData) GameContext.instance().islands.get(Island.islandKey(childId));
				IslandProgress ip2 = (IslandProgress) GameContext.instance().userInfo.userData.islandProgress.get(Island.islandKey(childId));

				if (ip2 == null && !childData.comingSoon) {
					ip2 = new IslandProgress();
					ip2.isUnlocked = true;
					ip2.maxLevelCompleted = -1;

					GameContext.instance().userInfo.userData.islandProgress.put(Island.islandKey(childId), ip2);
					// Redraws the first island whose number matches, so it shows its new unlocked
					// state.
					for (Island islandObject : world.islands) {
						if (islandObject.islandNumber==childId) {
							islandObject.refreshView();
							break;
						}
					}
				}
			}
		}
	}

	protected void addNotifications() {

		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		// Touch-up and double-touch-down both go to handleTouchUpEvent. Every observer added here
		// is removed together by removeObserver(this) in didJumpOutOfPage.
		center.addObserver(this, "handleTouchUpEvent", "didReceiveTouchUp");
        center.addObserver(this, "handleTouchUpEvent", "didReceiveDoubleTouchDown");
		center.addObserver(this, "handleDragEndEvent", "didReceiveDragEnd");
		center.addObserver(this, "handleGameOver", "didReceiveGameOverNotification");
		center.addObserver(this, "handleGameOverShowDialog", "didReceiveGameOverShowDialogNotification");
		center.addObserver(this, "handleVerticalCameraScroll", "didReceiveCameraVerticalScroll");
		center.addObserver(this, "handleStartScrolling", "didReceiveCameraStartVerticalScroll");
		center.addObserver(this, "handleFinishScrolling", "didReceiveCameraFinishedVerticalScroll");

		center.addObserver(this, "handleBubbleScoreCalculatorUpdated", "didReceiveBubbleScoreCalculatorUpdateNotification");

	}

	/**
	 * Positions the main camera over the board and the background and foreground cameras above its
	 * centre; with no model it goes to the lobby and returns false. It also marks the scroller for
	 * its initial, camera-only scroll, which blockFiring and shouldHideGuideLine check.
	 */
	protected boolean setupCamera() {
		if (this.levelModel != null) {
			float zOffset = this.levelModel.defaultCameraZ();

			for (String s : GameActivity.sceneLayers) {
				SceneLayer sceneLayer = DriveEngine.currentScene().layerFromName(s);
				sceneLayer.camera.setNearPlane(1.0F);
				sceneLayer.camera.setFarPlane(200.0F);
				sceneLayer.camera.cameraType = Camera.CameraType.Camera3d;
			}
			
			Camera camera = DriveEngine.currentScene.camera();
			float x = this.levelModel.width / 2.0F + AppOffset.CAMERA_X_OFFSET;
			float y = AppOffset.CAMERA_HEIGHT;
			
			// top offseting
	        float relativeZ = ((float)Math.max(levelModel.height - AppOffset.MAXIMUM_ROWS, 0) + 3) * AppOffset.ROW_PROPORTION;

			// Rows beyond the visible maximum push the camera back, and three extra rows are
			// always added: a height of MAXIMUM_ROWS plus 5 gives 8 row proportions, and any
			// height at or under the maximum gives 3.
			float zCamera = zOffset - relativeZ;
			// Wider screens raise the camera: an aspect ratio of 1.5 adds nothing, 1.75 adds 3.0,
			// and anything below 1.5 lowers it.
			float cameraOffset = (camera.aspectRatio() - 1.5F) * 12.0F;
			camera.setPosition(x, y+cameraOffset, zCamera);
			camera.setTarget(x, 0.0F, zCamera);
			camera.setAnimateToPosition(camera.target);

			SceneLayer backgroundLayer = DriveEngine.currentScene().layerFromName("background");

			backgroundLayer.scenePriority = 8;
			// Background and foreground cameras sit at z 0 instead of zCamera, so the top offset
			// does not move them.
			backgroundLayer.camera.setPosition(x, y, 0.0F);
			backgroundLayer.camera.setTarget(x, 0.0F, 0.0F);
			backgroundLayer.camera.setAnimateToPosition(backgroundLayer.camera.target);

			SceneLayer foregroundLayer = DriveEngine.currentScene().layerFromName("foreground");
			foregroundLayer.scenePriority = 12;
			foregroundLayer.camera.setPosition(x, y, 0.0F);
			foregroundLayer.camera.setTarget(x, 0.0F, 0.0F);
			foregroundLayer.camera.setAnimateToPosition(foregroundLayer.camera.target);

			VerticalCameraScroller scroller = VerticalCameraScroller.instance();
			scroller.isCameraOnlyScroll = true;
			scroller.isInitialScroll = true;
			return true;
		}
		GameController.instance().goToLobby();
        return false;
	}

    /**
     * Called when the initial scroll ends. It copies the main camera's position, target and
     * animate-to point into the dispenser background layer; the dispenser foreground layer shares
     * that same camera object, so the two always move together. Priorities 8, 9, 11 and 12 order
     * the background, dispenser back, dispenser front and foreground layers against each other.
     */
    public void setupDispenserLayer() {
        SceneLayer sceneLayer = DriveEngine.currentScene().layerFromName("dispenserbg");
        sceneLayer.camera.setNearPlane(1.0F);
        sceneLayer.camera.setFarPlane(200.0F);
        sceneLayer.camera.cameraType = Camera.CameraType.Camera3d;

        sceneLayer.scenePriority = 9;
        sceneLayer.camera.setPosition(DriveEngine.currentScene().camera().position);
        sceneLayer.camera.setTarget(DriveEngine.currentScene().camera().target);
        sceneLayer.camera.setAnimateToPosition(DriveEngine.currentScene().camera().animateToPosition);

        SceneLayer sceneLayer2 = DriveEngine.currentScene().layerFromName("dispenserfg");
        sceneLayer2.camera = sceneLayer.camera;
        sceneLayer2.scenePriority = 11;
    }

	/**
	 * Deallocates the per-level drive models and clears hasBeenSetup so the next resetForLevel
	 * builds them again; the level model itself is deallocated in didJumpOutOfPage.
	 */
	public void destructLevel() {

		if (this.guideLine != null) {
			this.guideLine.dealloc();
			this.guideLine = null;
		}
		if (this.scoreDisplayDriveModel != null) {
			this.scoreDisplayDriveModel.dealloc();
			this.scoreDisplayDriveModel = null;
		}

		if (this.avatar != null) {
			this.avatar.dealloc();
			this.avatar = null;
		}
		if (this.assistantAvatar != null) {
			this.assistantAvatar.dealloc();
			this.assistantAvatar = null;
		}
		if (this.background != null) {
			this.background.dealloc();
			this.background = null;
		}
		
		if (this.hugeTextDriveModel != null) {
			this.hugeTextDriveModel.dealloc();
			this.hugeTextDriveModel = null;
		}
		
		hasBeenSetup = false;
	}
	
	protected void setupLevelBackground() {
		this.background = new BackgroundModel();
		final IslandData islandData =
				(IslandData) GameContext.instance().islands.get(Island.islandKey(this.levelModel.islandNumber));
		this.background.layers = islandData.levelBackgroundLayers;
		this.background.refreshView();
	}

	/**
	 * Builds the per-level drive models around the pending bubble, whose 2D position maps to world
	 * x and z with y 0. An existing assistant is kept, while the launcher is always new. Returns
	 * false and goes to the lobby without a model.
	 */
	protected boolean setupLevel() {
		if (this.levelModel != null) {

			this.guideLine = new GuideLine();

			this.scoreDisplayDriveModel = new ScoreDisplayDriveModel();
			this.avatar = new LauncherAvatar();
			if (this.assistantAvatar == null) {
				this.assistantAvatar = new AssistantAvatar();
			}
			hugeTextDriveModel = new HugeTextDriveModel();

			setupLevelBackground();

			this.guideLine.startPosition.set(levelModel.pendingBubble.position.x, 0.0F,
											 levelModel.pendingBubble.position.y);
			this.guideLine.endPosition.set(this.guideLine.startPosition);
			this.guideLine.color = levelModel.pendingBubble.rgbColor();
			// The saved control type is used as an ordinal into GuideLine.ControlType, so the
			// stored value must lie within the enum's range.
			this.guideLine.controlType =
					GuideLine.ControlType.values()[GameContext.instance().userInfo.userData.controlType];
			this.guideLine.enhanced = false;

			this.guideLine.ownerMap = levelModel.map;
			this.guideLine.refreshView();

			this.avatarZ = this.levelModel.defaultCameraZ() + AppOffset.DEFAULT_LAUNCHER_Z;

			final IslandData islandData =
					(IslandData) GameContext.instance().islands.get(Island.islandKey(this.levelModel.islandNumber));
			this.avatar.setGroundLayers(islandData.levelAvatarGroundLayers);			
			// The launcher stands 0.45 left of the pending bubble at avatarZ.
			this.avatar.position.set(levelModel.pendingBubble.position.x + -0.45F, 0.0F, avatarZ);
			this.avatar.registerForNotifications();
			this.avatar.reset();
			this.avatar.refreshView();
			
			this.assistantAvatar.position.set(levelModel.nextPendingBubble.position.x, 0.0F, avatarZ);
			this.assistantAvatar.registerForNotifications();
			this.assistantAvatar.refreshView();

			this.hugeTextDriveModel.isShowing = false;
			this.finishShowingStartText = false;
			this.isShowingRewindText = false;
	
			this.hugeTextDriveModel.registerForNotifications();

			// initial state of the fire and swap buttons
			this.fireButtonHidden(this.guideLine.controlType != GuideLine.ControlType.ControlTypeTouchAndPressButton);
			this.fireButtonEnabled(this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndPressButton);
			this.swapButtonHidden(false);

			return true;
		}
		
		GameController.instance().goToLobby();

		return false;
	}

	/**
	 * Applies one item's effect to the level. Rainbow, bomb and flamethrower toggle, so applying
	 * one again restores originalPendingType, and paint splash toggles a flag on normal bubbles
	 * only. Every path ends by restarting the pending bubble's idle particle, so a pending bubble
	 * must exist, and the item is counted for quests.
	 */
	protected void applyPowerUp(BubbleItem item)
	{
		switch (item.bonusType) {
		case BonusTypeExtraBubbles:
			this.addBubbles((int) item.bonusAmount);
			updateBubblesRemainingLabel();

			break;
		case BonusTypeExtendedGuideline:
			this.guideLine.enhanced = true;
			break;
		case BonusTypeExtraScoreMultiplier:
			// Replaces any earlier multiplier rather than stacking with it; the value is applied
			// to the score at game over.
			this.levelModel.scoreCalculator.finalScoreMultiplier = item.bonusAmount;
			break;
		case BonusTypeRainbow:
			if (this.levelModel != null && this.levelModel.pendingBubble != null)
			{
				//check if we need to cancel this
				if (this.levelModel.pendingBubble.type != Bubble.BubbleType.BubbleTypeRainbow)
				{
					//change to rainbow bubble
					this.levelModel.pendingBubble.type = Bubble.BubbleType.BubbleTypeRainbow;
				}
				else
				{
					this.levelModel.pendingBubble.type = this.levelModel.originalPendingType;
				}

				//make guideline the same color
				this.guideLine.color = this.levelModel.pendingBubble.rgbColor();
				this.guideLine.refreshView();
			}
			break;
		case BonusTypeBomb:
			if (this.levelModel != null && this.levelModel.pendingBubble != null)
			{
				//check if we need to cancel this
				if (this.levelModel.pendingBubble.type != Bubble.BubbleType.BubbleTypeBomb)
				{
					//change to bomb bubble
					this.levelModel.pendingBubble.type = Bubble.BubbleType.BubbleTypeBomb;
				}
				else
				{
					this.levelModel.pendingBubble.type = this.levelModel.originalPendingType;
				}

				//make guideline the same color
				this.guideLine.color = this.levelModel.pendingBubble.rgbColor();
				this.guideLine.refreshView();
			}
			break;
		case BonusTypeAntiVenom:
			this.levelModel.hasAntiVenom = true;
			break;
		case BonusTypeGuardianHalo:
			this.levelModel.hasGuardianHalo = true;
			// falls through: the halo also makes the babies invincible
		case BonusTypeInvincibleBaby:
		    this.levelModel.hasInvincibleBabies = true;
		    break;
		case BonusTypeBlowerBlocker:
			// Each application adds the app's configured blocker count, so applying twice gives
			// twice that many.
			this.levelModel.blowerBlockerCount += GameContext.instance().appConstants.blowerBlockerCount;
			break;
		case BonusTypeFlamethrower:
			if (this.levelModel.pendingBubble.type != Bubble.BubbleType.BubbleTypeFlamethrowerNE)
			{
				//set north east
				this.levelModel.pendingBubble.type = Bubble.BubbleType.BubbleTypeFlamethrowerNE;
			}
			else
			{
				this.levelModel.pendingBubble.type = this.levelModel.originalPendingType;
			}

			//make guideline the same color
			this.guideLine.color = this.levelModel.pendingBubble.rgbColor();
			this.guideLine.refreshView();

			break;
		case BonusTypePaintSplash:
			if (Bubble.isNormalType(this.levelModel.pendingBubble.type))
			{
				//check if we need to cancel this
				if (this.levelModel.pendingBubble.flag != Bubble.BubbleFlag.BubbleFlagPaintSplash)
				{
					//change to Paint splash
					this.levelModel.pendingBubble.flag = Bubble.BubbleFlag.BubbleFlagPaintSplash;
				}
				else
				{
					this.levelModel.pendingBubble.flag = Bubble.BubbleFlag.BubbleFlagNone;
				}
			}
			break;
		case BonusTypeRewind:
			// Restores the checkpoint that launchProjectile created before the last shot.
			levelModel.applyCheckPoint();
			break;
		default:
			break;
		}
		
		levelModel.pendingBubble.stopParticle();
		levelModel.pendingBubble.startParticle("idle");

		QuestManager.instance().gainItem(item);
	}

	/**
	 * Returns the first in-game item whose bonus is extra bubbles, or null; the item ids must
	 * parse as integers.
	 */
	protected BubbleItem inGameBubbleItem() {
		for (String itemId : this.levelModel.levelDescriptor.inGamePowerUps) {
			BubbleItem bubble = (BubbleItem)ItemBase.loadById(Integer.parseInt(itemId));
			if (bubble!=null && bubble.bonusType==BubbleItem.BonusType.BonusTypeExtraBubbles)
				return bubble;
		}
		return null;
	}

	/**
	 * Updates the assistant's counter and the low-bubbles purchase offer. With IAP on, the alert
	 * threshold is the extra-bubbles item's bonus amount, or the global alert count when there is
	 * no such item. Example: bonus 5 and 4 bubbles left show "+5" with its price, while 6 or 0
	 * left hide it. With no bubbles left the menu is disabled.
	 */
	public void updateBubblesRemainingLabel() {
		if (this.levelModel!=null) {
			if(this.assistantAvatar == null)
				this.assistantAvatar = new AssistantAvatar();
			this.assistantAvatar.setBubblesRemainingCount(this.levelModel.bubblesRemaining());
		}

		if (ConfigManager.instance().boolValue("ENABLE_IAP")) {
			final BubbleItem inGameBubbleItem =
					this.extraBubbleItem(BubbleItem.BonusType.BonusTypeExtraBubbles);

			final int globalLowBubbleCountAlert = GameContext.instance().appConstants.lowBubblesAlertCount;
			int extraBubblesLowBubbleCountAlert = globalLowBubbleCountAlert;

			if (inGameBubbleItem != null)
				extraBubblesLowBubbleCountAlert = (int)inGameBubbleItem.bonusAmount;

			if (this.levelModel!=null) {
				if ((this.levelModel.bubblesRemaining() > extraBubblesLowBubbleCountAlert ||
						this.levelModel.bubblesRemaining() == 0) &&
						this.lowBubblesOverlayView.getVisibility() == View.VISIBLE) {
					// hide
					lowBubblesOverlayView.setVisibility(View.INVISIBLE);
				}
				else if (this.levelModel.bubblesRemaining() <= extraBubblesLowBubbleCountAlert &&
						this.levelModel.bubblesRemaining() != 0 &&
						this.lowBubblesOverlayView.getVisibility() != View.VISIBLE &&
						!this.levelModel.gameOver &&
						inGameBubbleItem != null) {

					int cost = inGameBubbleItem.cost;
					int favorCost = inGameBubbleItem.favorCost;
					Integer bonusAmount = (int) inGameBubbleItem.bonusAmount;
					lowBubblesCountLabel.setText("+" + bonusAmount.toString());

					// Gem pricing takes precedence: an item with any favor cost shows the gem icon
					// and gem price even if it also has a coin cost.
					if (favorCost>0) {
						lowBubblesCostImageView.setImageResource(R.drawable.icon_gem_small);
						lowBubblesCostLabel.setText(StringUtil.stringWithAmount(favorCost));
					} else {
						lowBubblesCostImageView.setImageResource(R.drawable.icon_coin_small);
						lowBubblesCostLabel.setText(StringUtil.stringWithAmount(cost));
					}
					
					lowBubblesOverlayView.setVisibility(View.VISIBLE);
				}
			}
		}
			
		if (this.levelModel!=null && this.levelModel.bubblesRemaining() == 0) {
			this.enableMenu(false);
		}
	}

	/**
	 * Builds the level once per setup in a fixed order: camera, drive models, HUD, power-ups and
	 * flags, and finally the energy charge and the start time. The reveal poll calls it while no
	 * background is loaded.
	 */
	protected void resetForLevel() {
		if (hasBeenSetup)
			return;

		if (this.levelModel == null) {
			GameController.instance().goToLobby();
			return;
		}
		
		if (setupCamera()) {
			if (setupLevel()) {
				hasBeenSetup = true;

				int highScore = 0;
				IslandProgress ip = (IslandProgress) GameContext.instance().userInfo.userData.islandProgress.get(Island.islandKey(this.levelModel.islandNumber));
				if (ip != null && ip.levelProgress != null) {
					LevelProgress lp = (LevelProgress) ip.levelProgress.get(Island.levelKey(this.levelModel.levelNumber));
					if (lp!=null) {
						highScore = lp.highScore;
					}
				}
				
				// The top score label starts from the stored high score or 0; setCurrentLevelScore
				// parses this text, so it must stay a plain integer.
				this.levelTopScore.setText(String.valueOf(highScore));

				this.updateBubblesRemainingLabel();
				this.setCurrentLevelScore(0);
				this.overlayMessageView.setVisibility(View.INVISIBLE);
				this.scoreMultiplierLabel.setVisibility(View.INVISIBLE);
				this.extraBubblesLabel.setVisibility(View.INVISIBLE);

				// Auto-apply items take effect here, before the in-game drawer is filled.
				this.setupPreGamePowerUps();
				this.setupInGamePowerUps();

				this.gameOverShowedDialog = false;
				this.isShowingPowerUpMenu = false;
				this.showedEndOfLevelDialog = false;
				motionFlagShouldLaunchProjectile = false;
				this.motionFlagAvatarWinFinished = false;
				this.currentBabyIndex = 0;
				this.pendingRewind = false;

				this.enableMenu(false);
				GameContext.instance().userInfo.userData.addToEnergy(-this.levelModel.levelDescriptor.energyCost);
				//record the start time for the play
				this.levelModel.startTime = GameContext.instance().nowAsDouble();
			}
		}
	}

	/**
	 * Shows manual items in slots 0 and 1 and auto-apply items in slots 2 to 4, applying the auto
	 * items at once. When either kind runs out of slots the loop stops, so later items of both
	 * kinds get no button, and an auto item that overflows has still been applied. Example: four
	 * auto items and then one manual apply all four autos, map three and leave the manual one
	 * without a button.
	 */
	protected void setupPreGamePowerUps() {
		this.powerUpButtonMap.clear();
		Integer powerIndex = 0;
		Integer autoIndex = 2;
		ImageView[] powerUpButtons;
		powerUpButtons = new ImageView[5];
		powerUpButtons[0] = this.powerUpButton1;
		powerUpButtons[1] = this.powerUpButton2;
		powerUpButtons[2] = this.autoPowerUpButton1;
		powerUpButtons[3] = this.autoPowerUpButton2;
		powerUpButtons[4] = this.autoPowerUpButton3;
		for (int i = 0; i < powerUpButtons.length; ++i) {
			powerUpButtons[i].setVisibility(View.INVISIBLE);
			powerUpButtons[i].setEnabled(true);
		}
		this.powerUpCount1.setVisibility(View.INVISIBLE);
		this.powerUpCount2.setVisibility(View.INVISIBLE);

		for (BubbleItem bubbleItem : this.levelModel.powerUps) {
			if (bubbleItem.autoApply) {
				this.applyPowerUp(bubbleItem);
				if (autoIndex < powerUpButtons.length) {
					this.setupAutoApplyButton(bubbleItem, autoIndex);
					autoIndex = autoIndex + 1;
				} else {
					break;
				}
			} else {
				if (powerIndex < 2) {
					powerUpButtons[powerIndex].setVisibility(View.VISIBLE);
					// Drops the file extension, so "bomb.png" becomes "bomb"; the icon name has to
					// contain a dot.
					String iconString = bubbleItem.icon.substring(0, bubbleItem.icon.lastIndexOf("."));
					powerUpButtons[powerIndex].setImageResource(ResourceHelper.getDrawable(iconString));
					this.powerUpButtonMap.put(powerIndex.toString(), bubbleItem);
					powerIndex = powerIndex + 1;
				} else {
					break;
				}
			}
		}

		// The container shows only if at least one auto button was set up.
		this.powerUpContainer.setVisibility(autoIndex != 2 ? View.VISIBLE : View.INVISIBLE);

		this.updateActivePowerUpButtons();
	}
	
	/**
	 * Shows the gem balance clamped to the bank maximum: a balance of 1200 with a maximum of 999
	 * shows 999.
	 */
	private void updateGemLabel() {
		int gemAmount = Math.min(GameContext.instance().userInfo.favorAmount,
				GameContext.instance().appConstants.maximumGemsInBank);
		this.gemLabel.setText(StringUtil.friendlyStringForFractionalCashHighAmount(gemAmount, 3, 0));
	}
	
	/**
	 * Fills up to three drawer slots from the level's in-game item ids, skipping rewind items and
	 * items without a gem cost. A slot is ticked when the level already holds an item of that
	 * bonus type. The show button appears only when at least one slot was filled.
	 */
	protected void setupInGamePowerUps() {
		ViewStub[] views = new ViewStub[3];
		int count = 0;
		views[0] = this.inGamePowerUpItemView1;
		views[1] = this.inGamePowerUpItemView2;
		views[2] = this.inGamePowerUpItemView3;

		this.inGamePowerUpViews = new ArrayList<InGamePowerUpItemView>();
		boolean isInvisible = true;
		
		if (this.levelModel.levelDescriptor!=null) {
			if (this.levelModel.levelDescriptor.inGamePowerUps!=null) {
				for (final String itemId : this.levelModel.levelDescriptor.inGamePowerUps) {
					BubbleItem item = (BubbleItem)ItemBase.loadById(Integer.parseInt(itemId));
					if (item!=null && item.bonusType != BubbleItem.BonusType.BonusTypeRewind && item.favorCost!=0 ) {
						// A stub inflates once; a level set up again in place finds the slot by the
						// id the stub gave it.
						View v = views[count].getParent() != null ? views[count].inflate()
								: this.findViewById(views[count].getInflatedId());
						InGamePowerUpItemView itemView = (InGamePowerUpItemView)v.findViewById(R.id.in_game_power_up_container);
		
						if (itemView!=null) {
							this.inGamePowerUpViews.add(itemView);
							itemView.setItem(item);
							for (final BubbleItem bi : this.levelModel.powerUps) {
								if (bi.bonusType==item.bonusType) {
									itemView.checkedInGameView(!item.canPurchaseMultiple());
									break;
								}
							}
	
							isInvisible = false;
							count++;
		
							if (count>=3)
								break;
						}
					}
				}
			}
		}
		
		this.inGamePowerShowButton.setVisibility(isInvisible ? View.INVISIBLE : View.VISIBLE);
		
		this.updateGemLabel();
	}

	/**
	 * Shows an auto-apply item in button autoIndex minus 2 and maps it under autoIndex; an index
	 * outside 2 to 4 gets no button but is still mapped. Each call shows the multiplier label for
	 * this item only, and extra-bubbles items add to a running total: two +5 items show "+5" and
	 * then "+10".
	 */
	protected void setupAutoApplyButton(BubbleItem bubbleItem, Integer autoIndex){
		ImageView[] autoApplyButtons;
		
		autoApplyButtons = new ImageView[3];

		autoApplyButtons[0] = this.autoPowerUpButton1;
		autoApplyButtons[1] = this.autoPowerUpButton2;
		autoApplyButtons[2] = this.autoPowerUpButton3;

		if (autoIndex >= 2 && autoIndex < autoApplyButtons.length + 2) {
			ImageView button = autoApplyButtons[autoIndex - 2];

			button.setVisibility(View.VISIBLE);
			String iconString = bubbleItem.icon.substring(0,
					bubbleItem.icon.lastIndexOf("."));
			button.setImageResource(ResourceHelper.getDrawable(iconString));
		}

		this.scoreMultiplierLabel.setVisibility(
				bubbleItem.bonusType == BubbleItem.BonusType.BonusTypeExtraScoreMultiplier ?
						View.VISIBLE : View.INVISIBLE);
		if (bubbleItem.bonusType == BubbleItem.BonusType.BonusTypeExtraBubbles) {
			levelModel.totalExtraBubblesPurchased += bubbleItem.bonusAmount;
			Integer extra = levelModel.totalExtraBubblesPurchased;
			extraBubblesLabel.setText("+" + extra.toString());
			extraBubblesLabel.setVisibility(View.VISIBLE);
		}

		this.powerUpButtonMap.put(autoIndex.toString(), bubbleItem);
	}
	
	/**
	 * Does nothing without a guide line or when the type is unchanged. Switching to
	 * touch-and-release hides the guide line at once, the fire button follows the new type, and
	 * the avatar resets.
	 */
	public void changeControlType(GuideLine.ControlType type) {
		if (this.guideLine != null && type != this.guideLine.controlType) {
			this.guideLine.controlType = type;
			if (this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndRelease) {
				this.guideLine.setHidden(true);
			}

			this.fireButtonHidden(this.guideLine.controlType != GuideLine.ControlType.ControlTypeTouchAndPressButton);
			this.fireButtonEnabled(this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndPressButton);
			this.avatar.reset();
		}
	}
	
	public void restart() {
		restart(true);
	}

	/**
	 * With goHome, the lobby opens and the level is queued to start again from there. Otherwise
	 * the level is torn down in place, with the same refund and abandon event as leaving, rebuilt
	 * without texture collection, and the reveal poll restarts with reload on.
	 */
	public void restart(boolean goHome) {
		Integer level = levelModel.levelNumber;
		if (goHome) {
			GameController.instance().goToLobby();
			HomeActivity.instance().queueGotoIslandLevel(level.toString(), false);
		}
		else {
			// simulate quiting and bringing the game back
			didJumpOutOfPage();
			initLevelModel(false);
			resumeGame(true);
		}
	}
	
	/**
	 * A refund applies only while bubblesFired is at or under the app's threshold and island
	 * progress exists. The amount is the "-1" entry of the level's mastery schedule for a
	 * three-star level, or of its normal schedule otherwise. onBackPressed treats a result of 0 as
	 * a level with nothing to refund.
	 */
	public int energyGainOnExit()
	{
		// energy is refunded when leaving before more bubbles than the threshold were fired

		int energyReward = 0;

		if (
			levelModel != null &&
			this.levelModel.bubblesFired <= 
			    GameContext.instance().appConstants.giveBackEnergyOnExitThreshold
		)
		{
			IslandProgress ip = (IslandProgress) GameContext.instance().userInfo.userData.islandProgress.get(
					Island.islandKey(this.levelModel.islandNumber));

			if (ip != null) {
				LevelProgress lp = null;
				if (ip.levelProgress != null) {
					lp = (LevelProgress) ip.levelProgress.get(Island.levelKey(this.levelModel.levelNumber));
				}

				if (lp != null && lp.stars == 3)
				{
					energyReward = this.levelModel.levelDescriptor.energyMasterySchedule.getInt("-1");
				}
				else
				{
					energyReward = this.levelModel.levelDescriptor.energySchedule.getInt("-1");
				}
			}
		}

		return energyReward;
	}

	/**
	 * Runs on each tick of the main timer once the initial scroll has finished. A queued shot
	 * launches first; otherwise, once the win animation is done and no leftover bubbles are still
	 * being fired, the success dialog is shown. The model refreshes on every tick.
	 */
	public void simulate() {
		if (motionFlagShouldLaunchProjectile) {
			launchProjectile();
			setMotionFlagShouldLaunchProjectile(false);
		} else {
			if (motionFlagAvatarWinFinished &&
					(remainingBubblesLauncher == null || !remainingBubblesLauncher.started)) {
				if(!showedEndOfLevelDialog) {
					//when the level win is finish then we want to check if we should show
					//a dialog
					showGameOverSuccessDialog();
				}
			}
		}

		this.levelModel.refresh();
    }


	/**
	 * Undoes the setup only when a level was built. It detaches the header delegate, the level
	 * listener and both timers, refunds energy and logs abandonment if no end dialog showed, stops
	 * the tutorial, observers, dialogs, scrolling and drawer, hides the layers and destructs the
	 * level. The level model is deallocated in every case.
	 */
	public void didJumpOutOfPage() {
		
		if (hasBeenSetup) {
			
			GameController gc = GameController.instance();
			
			gc.gameHeaderViewRefreshDelegate = null;
			
			AppBase.instance().isRunningEagleView = false;
			
			GameContext.instance().userInfo.removeLevelListener(this);
			gc.removeGameLoopTimerSelector(GameActivity.timerSelectorName);
			this.timerSelector = null;
			gc.removeGameLoopTimerSelector(GameActivity.babyTimerSelectorName);
			this.babyTimerSelector = null;
			
			// the level was left before its end dialog, so refund energy
			if (!this.showedEndOfLevelDialog) {
				// A star count of -1 marks the level as abandoned in the event, and
				// sendFinishLevelChangeEvent then reports the live remaining-bubble count.
				GameContext.instance().userInfo.userData.addToEnergy(this.energyGainOnExit());
	
				// this is how we say the level was abandoned
				this.sendFinishLevelChangeEvent(-1, 0, 0);
			}
			
			TutorialManager.instance().stop();
	
			NSNotificationCenter center = NSNotificationCenter.defaultCenter();
			center.removeObserver(this);
			center.removeObserver(this.avatar);
			center.removeObserver(this.assistantAvatar);
			center.removeObserver(this.hugeTextDriveModel);
	
			if (this.gamePauseDialogView != null) {
				this.gamePauseDialogView.dismiss();
				this.gamePauseDialogView = null;
			}
	
			if (this.continuePlayingDialog != null) {
				// Locked: leaving the level closes the offer without the failure dialog.
				this.continuePlayingDialog.dialogLocked = true;
				this.continuePlayingDialog.dismiss();
				this.continuePlayingDialog = null;
			}
	
			VerticalCameraScroller.instance().stopScrolling();
			
			hideInGamePowerUpView();
	
			destroyedLevel = true;

			DriveEngine.currentScene().hideLayers();

			destructLevel();
		}
		
		if (levelModel != null) {
			levelModel.dealloc();
		}
	}

	/**
	 * Called from the reveal poll after a reload. It re-registers the header delegate and
	 * notifications, starts the island's music, labels the level, disables the drawer and its
	 * helper button, and shows the scene layers.
	 */
	public void didJumpIntoPage() {
		
		AppBase.instance().isRunningEagleView = false;

		GameController gc = GameController.instance();
		
		gc.gameHeaderViewRefreshDelegate = this;

		this.addNotifications();

		IslandData islandData =
				(IslandData) GameContext.instance().islands.get(Island.islandKey(this.levelModel.islandNumber));
		CommonUtil.playBgMusic(islandData.musicFileName);

		this.currentLevelLabel.setText("Level " + this.levelModel.levelDescriptor.name);
		
		//disable the power up view
		this.inGamePowerUpView.setEnabled(false);
		this.inGamePowerTopHelperButton.setVisibility(View.GONE);

		DriveEngine.currentScene().showLayers();
		
		this.showingGamePauseDialogView = false;
		this.showingInGamePowerUpView = false;
	}

	@Override
	public void refreshHeader() {
		
	}

	protected void viewDidLoad() {
	}

	protected void viewDidUnload() {
	}

	@Override
	public void dealloc() {
		GameController.instance().removeGameLoopTimerSelector(GameActivity.timerSelectorName);
		GameController.instance().removeGameLoopTimerSelector(GameActivity.babyTimerSelectorName);
		super.dealloc();
	}

	public void showGameStartHugeText() {
		showHugeText(HugeTextDriveModel.MessageType.MessageTypeLevelStart);
		
		GameContext gameContext = GameContext.instance();
		if(gameContext.appConstants != null &&
				gameContext.appConstants.soundEffectNames != null)
	    SoundEffect.play(gameContext.appConstants.soundEffectNames.getString("level_start"));
	}
	
	/**
	 * Called when a huge text ends. The level-start text enables firing through
	 * finishShowingStartText and starts any level-start tutorial steps, and the rewind text
	 * removes the rewind auto button. The menu is re-enabled after every message.
	 */
	public void hugeTextFinishedShowing(HugeTextDriveModel.MessageType type) {
		
		switch (type) {
		case MessageTypeLevelStart:
			this.finishShowingStartText = true;
			TutorialManager tm = TutorialManager.instance();
			if (tm != null) {
				LevelDescriptor ld = this.levelModel.levelDescriptor;
				if (ld != null &&
					ld.levelTutorial != null &&
					ld.levelTutorial.levelStartSteps != null) {
					tm.start(ld.levelTutorial, ld.levelTutorial.levelStartSteps);
				}
			}
			break;

		case MessageTypeApplyRewind:
			this.isShowingRewindText = false;
			this.hideRewindPowerUp();
			break;
		default:
			break;
		}

		this.enableMenu(true);
	}
	
	/**
	 * Receives the text's progress cycle. Past half of the rewind text the checkpoint is applied
	 * once, guarded by pendingRewind. Past 0.6 of the doom-loss text the avatar loses, the pending
	 * bubble is cleared, the text is paused and the lose dialog shows.
	 */
	public void hugeTextShowing(HugeTextDriveModel.MessageType type, float cycle) {
		if (type == HugeTextDriveModel.MessageType.MessageTypeApplyRewind && cycle > 0.5) {
			if (this.pendingRewind) {
				levelModel.applyCheckPoint();
				this.pendingRewind = false;
				this.enableMenu(true);
			}
		}
		else if (type == HugeTextDriveModel.MessageType.MessageTypeDoomLoss && cycle > 0.6) {
			if (avatar.state != BubbleAvatar.AvatarState.AvatarStateLose) {
				avatar.startLose();
			}
			levelModel.pendingBubble = null;
			hugeTextDriveModel.pause(true);
			
			this.showEndGameLoseDialog();
		}
	}

	/**
	 * Shows each manual item's count without a prefix and disables its button at zero; the slot
	 * comes from parsing the map key.
	 */
	private void updatePowerUpButtons() {
		ImageView[] powerUpButtons = new ImageView[5];
		powerUpButtons[0] = this.powerUpButton1;
		powerUpButtons[1] = this.powerUpButton2;
		powerUpButtons[2] = this.autoPowerUpButton1;
		powerUpButtons[3] = this.autoPowerUpButton2;
		powerUpButtons[4] = this.autoPowerUpButton3;
		TextView[] powerUpCounts = new TextView[2];
		powerUpCounts[0] = this.powerUpCount1;
		powerUpCounts[1] = this.powerUpCount2;

		for (String key : this.powerUpButtonMap.keySet()) {
			BubbleItem powerUp = (BubbleItem)this.powerUpButtonMap.get(key);
			if (!powerUp.autoApply) {
				Integer index = Integer.parseInt(key);
				Integer powerUpCount = this.levelModel.powerUpCount.countForKey(powerUp.bonusType.ordinal());
				powerUpCounts[index].setVisibility(View.VISIBLE);
				powerUpCounts[index].setText(powerUpCount.toString());
				powerUpButtons[index].setEnabled(powerUpCount != 0);
			}
		}
	}

	/**
	 * Scans the level's extra-bubble ids in order and returns the first item with the given bonus
	 * type. The scan stops at the first id that fails to load, so it returns null even if a later
	 * id would match.
	 */
	protected BubbleItem extraBubbleItem(BubbleItem.BonusType bonusType) {
		if (this.levelModel!=null && this.levelModel.levelDescriptor!=null &&
				this.levelModel.levelDescriptor.extraBubblePowerUps!=null) {
			for (final String itemId : this.levelModel.levelDescriptor.extraBubblePowerUps) {
				BubbleItem temp = (BubbleItem)ItemBase.loadById(Integer.parseInt(itemId));
				if (temp!=null) {
					if (temp.bonusType==bonusType)
						return temp;
				}
				else
					break;
			}
		}
		return null;
	}	
    
	/**
	 * Refreshes the two manual buttons from the model's counts, for example "x3", and disables a
	 * button at 0; slots without an item stay as setupPreGamePowerUps left them.
	 */
	public void updateActivePowerUpButtons() {
		ImageView[] powerUpButtons = new ImageView[2];
		powerUpButtons[0] = this.powerUpButton1;
		powerUpButtons[1] = this.powerUpButton2;
		TextView[] powerUpCounts = new TextView[2];
		powerUpCounts[0] = this.powerUpCount1;
		powerUpCounts[1] = this.powerUpCount2;

		for (Integer index = 0; index < powerUpButtons.length; ++index) {
			BubbleItem powerUp = (BubbleItem)this.powerUpButtonMap.get(index.toString());

			if (powerUp != null) {
				Integer powerUpCount = this.levelModel.powerUpCount.countForKey(powerUp.bonusType.ordinal());
				powerUpCounts[index].setVisibility(View.VISIBLE);
				powerUpCounts[index].setText("x" + powerUpCount.toString());
				powerUpButtons[index].setEnabled(powerUpCount > 0);
			}
		}
	}

	/**
	 * Charges the item, logs the purchase and the quest gain, adds the item to the level, sets the
	 * babies dancing and clears the game-over state so play continues. The menu is re-enabled
	 * unless a rewind is waiting for its text.
	 */
	public void resetGameOverWithItem(BubbleItem item) {
		GameContext.instance().userInfo.adjustCashAmount(item.cost);
		GameContext.instance().userInfo.adjustFavorAmount(item.favorCost);
		this.updateGemLabel();
		
		ChangeEvent.BuyItemChangeEvent bice = new ChangeEvent.BuyItemChangeEvent();
		bice.time = GameContext.instance().now();
		bice.itemId = item.id;
		bice.quantity = 1;
		GameContext.instance().addChangeEvent(bice);
		
		QuestManager.instance().gainItem(item);
		
		this.levelModel.powerUps.add(item);
		for (Baby baby : this.levelModel.babies) {
			baby.setAnimationState(Baby.BabyAnimationState.BabyAnimationStateDance);
		}

		this.avatar.reset();
		if (!this.pendingRewind) {
			this.enableMenu(true);
		}

		this.levelModel.gameOver = false;
		this.failureReason = null;
		this.gameOverShowedDialog = false;
	}

	public void purchasedEndGameItem(BubbleItem item) {
		if (item.bonusType == BubbleItem.BonusType.BonusTypeRewind)
			this.purchasedRewindAtGameOver(item);
		else
			this.purchasedMoreBubbleWithItem(item);
	}

	/**
	 * Bubbles are added before the reset, so the pending bubbles exist again when play resumes.
	 */
	private void purchasedMoreBubbleWithItem(BubbleItem item) {
		this.addBubbles((int) item.bonusAmount);
		this.resetGameOverWithItem(item);
	}

	/**
	 * The rewind text plays, and its midpoint (hugeTextShowing) applies the checkpoint taken
	 * before the shot; the menu comes back when it has been applied.
	 */
	private void purchasedRewindAtGameOver(BubbleItem item) {
		this.pendingRewind = true;
		this.isShowingRewindText = true;
		this.showHugeText(HugeTextDriveModel.MessageType.MessageTypeApplyRewind);
		this.resetGameOverWithItem(item);
	}

	/**
	 * Raises the remaining count and rebuilds the launcher bubbles when the launcher was nearly
	 * empty. Example adding 5: from 0 the count becomes 5 and both pending and next get fresh
	 * types; from 1 it becomes 6, the pending type is kept and only the next is new; from 3
	 * nothing is rebuilt.
	 */
	public void addBubbles(int bubblesToAdd) {
		this.levelModel.setBubblesRemaining(this.levelModel.bubblesRemaining() + bubblesToAdd);

		if (this.levelModel.bubblesRemaining() == bubblesToAdd) {
			this.levelModel.setupStartingBubbles(this.levelModel.nextType(), this.levelModel.nextType(), this.avatarZ);
		}
		if (this.levelModel.bubblesRemaining() == bubblesToAdd + 1) {
			this.levelModel.setupStartingBubbles(this.levelModel.pendingBubble.type, this.levelModel.nextType(), this.avatarZ);
		}

		this.guideLine.color = this.levelModel.pendingBubble.rgbColor();
		this.guideLine.refreshView();
		enableMenu(true);
	}

	/**
	 * Removes every rewind entry from auto slots 2 to 4 and hides its button.
	 */
	protected void hideRewindPowerUp() {
		for (int autoIndex = 2; autoIndex < 5; ++autoIndex) {
			BubbleItem existingItem = (BubbleItem)this.powerUpButtonMap.get(String.valueOf(autoIndex));
			if (existingItem != null && existingItem.bonusType == BubbleItem.BonusType.BonusTypeRewind) {
				this.powerUpButtonMap.remove(String.valueOf(autoIndex));
		 		ImageView[] autoApplyButtons = new ImageView[3];
		 		autoApplyButtons[0] = this.autoPowerUpButton1;
		 		autoApplyButtons[1] = this.autoPowerUpButton2;
		 		autoApplyButtons[2] = this.autoPowerUpButton3;
				autoApplyButtons[autoIndex - 2].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Handler for the low-bubbles offer: it is ignored after game over, buys the item when the
	 * user can afford it, and otherwise shows the out-of-currency dialog.
	 */
	protected void buyMorePressed(){
		if (!this.levelModel.gameOver) {
			final BubbleItem inGameBubbleItem =
					this.extraBubbleItem(BubbleItem.BonusType.BonusTypeExtraBubbles);
			if (inGameBubbleItem != null) {
				if(!PurchaseManager.checkIfUserCanAfford(inGameBubbleItem)){
					DialogView view = OutOfCurrencyDialogView.viewForItem(this, inGameBubbleItem);
					view.show();
				}else {
					this.purchasedMoreBubbleWithItem(inGameBubbleItem);
				}
			}
		}
	}

	/**
	 * Adds an item obtained during play. A manual item takes the first free manual slot unless a
	 * slot already holds its bonus type, and its count rises even when both slots hold other types
	 * and no button shows. An auto item takes the first empty or same-type auto slot; a rewind
	 * waits in pendingRewind until the drawer closes, and other auto items apply at once.
	 * Purchased items charge only their gem cost and are logged.
	 */
	public void applyObtainedInGamePowerUp(BubbleItem bubbleItem, boolean purchased) {
		int autoIndex = 0;
		if (!bubbleItem.autoApply) {
			ImageView[] powerUpButtons = new ImageView[2];
	 		powerUpButtons[0] = this.powerUpButton1;
	 		powerUpButtons[1] = this.powerUpButton2;

			for (Integer index = 0; index < 2; ++index) {
				BubbleItem existingItem = (BubbleItem)this.powerUpButtonMap.get(index.toString());
				if (existingItem == null) {
					powerUpButtons[index].setVisibility(View.VISIBLE);
					String iconString = bubbleItem.icon.substring(0, bubbleItem.icon.lastIndexOf("."));
					powerUpButtons[index].setImageResource(ResourceHelper.getDrawable(iconString));
					this.powerUpButtonMap.put(index.toString(), bubbleItem);
					break;
				}
				// don't overwrite duplicates
				if (existingItem.bonusType == bubbleItem.bonusType) {
					break;
				}
			}

			this.levelModel.powerUpCount.increment(bubbleItem.bonusType.ordinal(), (int)bubbleItem.bonusAmount);
			this.updateActivePowerUpButtons();
		} else {
			for (Integer index = 2; index < 5; ++index) {
				BubbleItem existingItem = (BubbleItem)this.powerUpButtonMap.get(index.toString());
				if (existingItem == null || existingItem.bonusType == bubbleItem.bonusType) {
					this.setupAutoApplyButton(bubbleItem, index);
					break;
				}
				else {
					autoIndex++;
				}
			}

			if (bubbleItem.bonusType != BubbleItem.BonusType.BonusTypeRewind) {
				this.applyPowerUp(bubbleItem);
			} else {
				this.pendingRewind = true;
			}
		}

		if (bubbleItem.autoApply) {
			powerUpContainer.setVisibility(View.VISIBLE);
		}
		this.levelModel.powerUps.add(bubbleItem);
		if (purchased) {
			GameContext.instance().userInfo.adjustFavorAmount(bubbleItem.favorCost);

			ChangeEvent.BuyItemChangeEvent bice = new ChangeEvent.BuyItemChangeEvent();
			bice.time = GameContext.instance().now();
			bice.itemId = bubbleItem.id;
			bice.quantity = 1;
			GameContext.instance().addChangeEvent(bice);
			
			QuestManager.instance().gainItem(bubbleItem);
			
			updateGemLabel();
		}
	}

	protected void showPowerUpOverlay(String overlayMessage) {
		// Each call restarts the 3-second timer, so pressing another button keeps the overlay up
		// for 3 seconds from the latest press.
		this.showPowerUpOverlayHandler.removeCallbacks(this.fadeoutPowerUpOverlayRunnable);
		this.overlayMessageLabel.setText(overlayMessage);
		this.overlayMessageView.setVisibility(View.VISIBLE);
		this.showPowerUpOverlayHandler.postDelayed(this.fadeoutPowerUpOverlayRunnable, 3000);
	}

	protected void fadeoutPowerUpOverlay() {
		this.overlayMessageView.setVisibility(View.INVISIBLE);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		fadeOutAnimation.setDuration(200);
		this.overlayMessageView.startAnimation(fadeOutAnimation);
	}

	/**
	 * While blocking, the helper buttons cover the board, and showingInGamePowerUpView makes
	 * blockFiring refuse shots and hides the guide line.
	 */
	public void blockGamePlay(boolean blocking) {
		if (blocking) {
			this.inGamePowerSubHelperButton.setEnabled(true);
			this.inGamePowerTopHelperButton.setVisibility(View.VISIBLE);
			this.showingInGamePowerUpView = true;
		} else {
			this.inGamePowerSubHelperButton.setEnabled(false);
			this.inGamePowerTopHelperButton.setVisibility(View.GONE);
			this.showingInGamePowerUpView = false;
		}
	}

	/**
	 * Finds the pressed slot by comparing the sender with each button; a sender that is not one of
	 * the five falls back to slot 0. A manual item applies only while its count is positive, while
	 * an auto item shows its description with the pointer aimed at the button.
	 */
	public void selectPowerUp(View sender) {
		ImageView[] powerUpButtons = new ImageView[5];
		powerUpButtons[0] = this.powerUpButton1;
		powerUpButtons[1] = this.powerUpButton2;
		powerUpButtons[2] = this.autoPowerUpButton1;
		powerUpButtons[3] = this.autoPowerUpButton2;
		powerUpButtons[4] = this.autoPowerUpButton3;

		Integer pressedIndex = 0;
		for (int i = 0; i < powerUpButtons.length; ++i) {
			if (powerUpButtons[i] == sender) {
				pressedIndex = i;
				break;
			}
		}

		BubbleItem powerUpPressed = (BubbleItem)this.powerUpButtonMap.get(pressedIndex.toString());
		if (!powerUpPressed.autoApply) {
			if (this.levelModel.powerUpCount.countForKey(powerUpPressed.bonusType.ordinal()) > 0) {
				this.applyPowerUp(powerUpPressed);
			}
			this.updateActivePowerUpButtons();
		} else {
			// point the description overlay at the pressed button
			View buttonView = powerUpButtons[pressedIndex];
			RelativeLayout.LayoutParams overlayParam = (RelativeLayout.LayoutParams)this.overlayMessageView.getLayoutParams();
			RelativeLayout.LayoutParams pointParam = (RelativeLayout.LayoutParams)this.overlayPoint.getLayoutParams();
			// Example: a button at left 100 with width 60, an overlay margin of 20 and a pointer
			// width of 20 give 100 + 30 − 20 − 10 = 100, centring the pointer under the button.
			int leftMargin = buttonView.getLeft() + buttonView.getWidth() / 2 - overlayParam.leftMargin
					- pointParam.width / 2;
			View overlayImage = this.findViewById(R.id.overlay_image);
			int topMargin = overlayImage.getBottom() + this.overlayPoint.getWidth() / 2
					- (int)(this.overlayPoint.getHeight() * 1.1F);
			pointParam.setMargins(leftMargin, topMargin, 0, 0);
			this.showPowerUpOverlay(powerUpPressed.description);
		}
	}

	/**
	 * Slides the drawer 200 px to the right over 200 ms and restores the show button when the
	 * animation ends; nothing happens while the menu is disabled or the drawer is already hidden.
	 * A rewind obtained from the drawer starts its text here, with the menu off until the text
	 * applies it.
	 */
	public void hideInGamePowerUpView() {
		if (this.inGamePowerUpViewEnabled && this.inGamePowerUpView.getVisibility() == View.VISIBLE) {
			SoundEffect.play("action_menu_slide_out");
			TranslateAnimation anim = new TranslateAnimation(0.0F, 200.0F, 0.0F, 0.0F);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation) {
					inGamePowerShowButton.setVisibility(View.VISIBLE);
					inGamePowerUpView.setVisibility(View.INVISIBLE);
					inGamePowerButtonImage.setImageResource(R.drawable.icon_power_up);
				}
			});
			this.inGamePowerUpView.startAnimation(anim);
			this.blockGamePlay(false);

			if (this.pendingRewind) {
				this.isShowingRewindText = true;
				this.showHugeText(HugeTextDriveModel.MessageType.MessageTypeApplyRewind);
				this.enableMenu(false);
			}
		}
	}

	/**
	 * Refreshes every drawer item, slides the drawer in from 200 px to the right and blocks play
	 * until it is hidden again.
	 */
	public void showInGamePowerUpView() {
		if (this.inGamePowerUpViewEnabled) {
			for (InGamePowerUpItemView itemView : this.inGamePowerUpViews) {
				itemView.updateView();
			}
			TranslateAnimation anim = new TranslateAnimation(200.0F, 0.0F, 0.0F, 0.0F);
			anim.setDuration(200);
			this.inGamePowerShowButton.setVisibility(View.INVISIBLE);
			this.inGamePowerUpView.setVisibility(View.VISIBLE);
			this.inGamePowerUpView.startAnimation(anim);
			this.blockGamePlay(true);
			this.inGamePowerShowButton.setVisibility(View.INVISIBLE);
			this.inGamePowerButtonImage.setImageResource(R.drawable.btn_close_ingame);
			this.updateGemLabel();
		}
	}

	@Override
	public void userLeveledUp(int newLevel) {
		this.showLevelUpAnimation = true;
	}

	/**
	 * Single switch for the pause button, swap visibility, fire enabling and the drawer; the fire
	 * button's visibility is handled separately.
	 */
	public void enableMenu(boolean enabled) {
		this.pauseButton.setEnabled(enabled);
		
		this.swapButtonHidden(!enabled);

		this.fireButtonEnabled(enabled);
		
		this.inGamePowerUpViewEnabled = enabled;
	}

	public void pausePressed() {
		SoundEffect.play("bubble_pop_02");
		this.gamePauseDialogView = new GamePauseDialogView(this);
		this.showingGamePauseDialogView = true;
		this.gamePauseDialogView.show();
	}

	protected void goBack() {
		AppBase.jumpToPage("HomeViewController", 0, 0, 0);
	}

	public void handleBubbleScoreCalculatorUpdated(NSNotificationCenter.NSNotification notification) {
		setCurrentLevelScore(this.levelModel.scoreCalculator().totalScore);
	}

	/**
	 * Shows the score, raises the top label when the score passes it, and grows the star fill over
	 * three bands of about a third each. Example with targets 1000, 2000 and 3000 and full height
	 * 90: 500 gives about 14, 1500 about 44, and 3000 or more gives 90. Any target list that is
	 * present needs three entries.
	 */
	protected void setCurrentLevelScore(int score) {
		this.currentLevelScore = score;
		this.levelScore.setText(this.currentLevelScore.toString());

		if (Integer.parseInt(levelTopScore.getText().toString()) < this.currentLevelScore) {
			this.levelTopScore.setText(this.currentLevelScore.toString());
		}

		if (this.levelModel.targetScores() != null && this.levelModel.targetScores().size() > 0) {
			int score0 = 0;
			int score1 = 0;
			int score2 = 0;
			float newHeight = starFillOriginalSize.height;

			score1 = (Integer)this.levelModel.targetScores().get(1);
			score0 = (Integer)this.levelModel.targetScores().get(0);
			// A first target of 1 is replaced by a fifth of the second, so a second target of 2000
			// makes it 400.
			if (score0 == 1) {
				score0 = (int)((float)score1 * 0.2F);
			}

			score2 = (Integer)this.levelModel.targetScores().get(2);

			if (score < score0) {
				// between 0 and 1 star
				newHeight = (float) (newHeight * ((double)score *.33d / score0));
			}
			else if (score < score1) {
				newHeight = (float) (newHeight * (((double)(score - score0) * .33d / (score1 - score0)) + .33d));
			}
			else if (score < score2) {
				newHeight = (float) (newHeight * (.67d + ((double)(score - score1) * .33d / (score2 - score1))));
			}
			else {
				// 3 stars
				newHeight *= 1.0f;
			}

			// grow the fill upwards from its original bottom edge
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)starFill.getLayoutParams();
			// Moving the top margin by the height lost keeps the fill's bottom edge fixed at its
			// original place.
			params.topMargin = (int) (starFillOriginalSize.y + starFillOriginalSize.height - newHeight);
			params.height = (int) newHeight;
			starFill.setLayoutParams(params);
		}
	}


	/**
	 * A shot is blocked by any one of these: a camera-only scroll, a projectile in flight, an
	 * unfinished start text, the rewind text, a tutorial block, an avatar that is not idle, an
	 * open drawer, no bubbles, or the pause dialog.
	 */
	protected boolean blockFiring() {
		return VerticalCameraScroller.instance().isCameraOnlyScroll ||
				levelModel.projectileInFlight ||
				!this.finishShowingStartText ||
				this.isShowingRewindText ||
				TutorialManager.instance().blockInput ||
				this.avatar.state !=  BubbleAvatar.AvatarState.AvatarStateIdle ||
				this.showingInGamePowerUpView ||
				this.levelModel.bubblesRemaining() == 0 ||
				this.showingGamePauseDialogView;
	}

	private CGPoint lastTouchEndedPoint = new CGPoint();
	/**
	 * Posts the last touch-end point as a tapped notification. Then it either starts the throw
	 * along the guide line's angle and disables the fire button through bubbleLanded(false), or,
	 * when blocked under touch-and-release, cancels the avatar's idle aim.
	 */
	protected void startAvatarThrow() {
		ArrayList<Float> data = new ArrayList<Float>();
		data.add(lastTouchEndedPoint.x);
		data.add(lastTouchEndedPoint.y);
		NSNotificationCenter.defaultCenter().postNotification(
				"didReceiveTappedNotification", data, null);

		if (!this.blockFiring()) {
			this.avatar.startThrow(guideLine.angle());
			this.bubbleLanded(false);
		} else if (this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndRelease) {
			this.avatar.cancelIdle();
		}
	}

	public void launchProjectile() {
		// The direction is the guide line's end minus its start in x and z; when the two points
		// coincide nothing is fired.
		cachedVertex.set(guideLine.endPosition.x - guideLine.startPosition.x, guideLine.endPosition.z - guideLine.startPosition.z, 0.0F);

		if (!guideLine.endPosition.equals(guideLine.startPosition)) {
			NSNotificationCenter.defaultCenter().postNotification(
					"didReceiveFiredNotification", null);
	
			if (this.levelModel.bubblesRemaining() > 0) {
				// The checkpoint is taken before any state changes, so a rewind restores the board
				// as it was before this shot.
				this.levelModel.createCheckPoint();
				
				this.levelModel.bubblesFired++;
	
				this.levelModel.pendingBubble.stopParticle();
	
				this.levelModel.addProjectileX(
						guideLine.startPosition.x,
						guideLine.startPosition.z,
						GameContext.instance().appConstants.bubbleProjectileSpeed,
						cachedVertex, this.levelModel.pendingBubble.type);
	
				// calculate if we remove this bomb or rainbow
				switch (this.levelModel.pendingBubble.type) {
				case BubbleTypeRainbow:
					// Rainbow and bomb items are used up here when fired rather than when applied;
					// other types are not counted down here.
					this.levelModel.powerUpCount.decrement(BubbleItem.BonusType.BonusTypeRainbow.ordinal(), 1);
					break;
				case BubbleTypeBomb:
					this.levelModel.powerUpCount.decrement(BubbleItem.BonusType.BonusTypeBomb.ordinal(), 1);
					break;
				default:
					break;
				}
				this.updateActivePowerUpButtons();
	
				if(this.levelModel.nextPendingBubble != null){
					this.levelModel.setInitialPendingBubbleType(this.levelModel.nextPendingBubble.type);					
				}
				
				//make guideline the same color
				this.guideLine.color = this.levelModel.pendingBubble.rgbColor();
	
				this.levelModel.setBubblesRemaining(this.levelModel.bubblesRemaining() - 1);
	
				updateBubblesRemainingLabel();

				// show low bubble warning
				if (this.levelModel.bubblesRemaining() == GameContext.instance().appConstants.lowBubbleHugeTextCount)
				{
					// The warning shows only when a shot leaves exactly lowBubbleHugeTextCount
					// bubbles, not on later shots.
					showHugeText(HugeTextDriveModel.MessageType.MessageTypeLowShots);
					SoundEffect.play(GameContext.instance().appConstants.soundEffectNames.getString("low_bubble_warning"));
				}
	
				// count down the shots during which swapping is prevented
				if (this.levelModel.swapPreventedCount > 0) {
					this.levelModel.swapPreventedCount--;
				}
	
				playThrowSound();
			}
	
			// The vertex now holds the launcher's start point, which the next bubble rolls toward.
			cachedVertex.set(guideLine.startPosition.x, guideLine.startPosition.z, 0.0F);
			
			//move the pending bubble
			if (this.levelModel.nextPendingBubble != null)
			{
			   this.levelModel.pendingBubble.startProjectileAnimationWithStart(
					   this.levelModel.nextPendingBubble.position, cachedVertex);
			}
	
			// Example: 3 left after the shot queues a new next bubble that rolls in from an
			// offset; 1 left clears the next bubble and hides swap; 0 left also clears the pending
			// bubble.
			if (this.levelModel.bubblesRemaining() > 1) {
				this.levelModel.nextPendingBubble.type = this.levelModel.nextType();

				Float dx, dz;
				dx = AppOffset.NEXT_PENDING_BUBBLE_STARTING_X_OFFSET;
				dz = .0f;
		        this.levelModel.nextPendingBubble.position.set(
		        		this.levelModel.nextPendingBubble.position.x + dx,
		        		this.levelModel.nextPendingBubble.position.y + AppOffset.NEXT_PENDING_BUBBLE_STARTING_Y_OFFSET,
		        		dz );

				this.levelModel.nextPendingBubble.animationState =
						Bubble.BubbleAnimationState.BubbleAnimationStateRolling;
			} else {
				if (this.levelModel.bubblesRemaining() == 0) {
					this.levelModel.pendingBubble = null;
				}

				this.levelModel.nextPendingBubble = null;
				this.swapButtonHidden(true);
			}
	
			// Touch-and-release, or no pending bubble, collapses the guide line so the next shot
			// needs a fresh aim.
			if (this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndRelease || this.levelModel.pendingBubble == null) {
				this.guideLine.endPosition.set(this.guideLine.startPosition);
			}
	
			this.guideLine.refreshView();
		}
	}

	protected void launchProjectileFromTap() {
		startAvatarThrow();

		if (this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndRelease) {
			this.guideLine.setHidden(true);
		}
	}

	/**
	 * Fires only when the guide line has length and its end lies at a smaller z than its start.
	 */
	public void launchProjectileFromButton() {
		if (!this.guideLine.startPosition.equals(this.guideLine.endPosition) && this.guideLine.startPosition.z > this.guideLine.endPosition.z) {
			startAvatarThrow();
		}
	}

    /**
     * Exchanges the next bubble's type with originalPendingType. Example: pending red from an
     * original red and next blue give next red and original blue, and since next now matches
     * pending, pending turns blue. A pending rainbow stays rainbow, and cancelling it later gives
     * blue.
     */
    public void swap() {
		
    	if(this.levelModel.canSwap()) {
    		Bubble.BubbleType temp = this.levelModel.nextPendingBubble.type;
    		this.levelModel.nextPendingBubble.type = this.levelModel.originalPendingType;
    		this.levelModel.originalPendingType = temp;

    		// a pending bubble still showing its original type takes the swapped-in type
    		if (this.levelModel.nextPendingBubble.type == this.levelModel.pendingBubble.type) {
    			this.levelModel.pendingBubble.type = this.levelModel.originalPendingType;
    		}

    		this.guideLine.color = this.levelModel.pendingBubble.rgbColor();

    		if (this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndPressButton) {
    			// we need to refresh the guide line
    			guideLine.refreshView();
    		}

    		SoundEffect.play("swap");
    		NSNotificationCenter.defaultCenter().postNotification("didReceivePressedSwapNotification", null);
    	}
    }

    public void bubbleLanded(boolean allow){
		// The fire button is enabled only when allowed and bubbles remain; the press-button
		// control type also redraws the guide line.
		fireButtonEnabled(allow && levelModel.bubblesRemaining() > 0);
		if (this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndPressButton) {
			// we need to refresh the guide line
			guideLine.refreshView();
		}
    }

    protected boolean withinDisabledButton(View button, CGPoint p){
    	return false;
	}

    /**
     * Rejects touches in a bottom band 70 times the scaling factor tall: a height of 800 with
     * factor 1.5 accepts y below 695. SCALING_FACTOR has to be present in the config as a Float.
     */
    protected boolean isValidTouch(CGPoint p){
    	
		boolean valid=true;
		float height = ScreenMetrics.orientedHeight();
		Float scalingFactor = (Float) ConfigManager.instance().getValue("SCALING_FACTOR");
		boolean correctHeight = p.y  < height - 70.0 * scalingFactor.floatValue();
		valid = correctHeight && !withinDisabledButton(fireButton, p);

    	return valid;
    }

    /**
     * Hides the aim in most of the cases that block firing, but checks the initial scroll instead
     * of any camera-only scroll and ignores the avatar and pause states.
     */
    protected boolean shouldHideGuideLine(boolean isValidTouch){
    	return (
    			!isValidTouch ||
    			!finishShowingStartText ||
    			isShowingRewindText ||
    			TutorialManager.instance().blockInput ||
    			VerticalCameraScroller.instance().isInitialScroll ||
    			this.showingInGamePowerUpView ||
    			this.levelModel.bubblesRemaining() == 0
    	);
    }
    
    protected void adjustViewForTouch(boolean validTouch, CGPoint p){
    	// Aims for valid touches, and for touch-and-release also for invalid ones, which then
    	// collapse the guide line; a valid touch turns the avatar toward the aim unless the drawer
    	// is open.
    	if (this.guideLine != null &&
				(validTouch ||
						this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndRelease)) {

	    	this.guideLine.updateGuideLine(p);

			if (validTouch) {
				//show the guide
				if(!this.showingInGamePowerUpView)
						this.avatar.startIdle(this.guideLine.angle());
			} else {
				guideLine.endPosition.set(guideLine.startPosition);
			}
			
			if (shouldHideGuideLine(validTouch)) {
				this.guideLine.setHidden(true);
			}
    	}
    }

    /**
     * Touches are checked for validity first; after game over they neither aim nor reach the input
     * handler.
     */
    @Override
    public void touchesBegan(MotionEvent event) {
    	CGPoint p = new CGPoint(event.getX(), event.getY());
    	
    	boolean validTouch = isValidTouch(p);

		//don't let user interact with the game if the game is over
		if (!this.levelModel.gameOver) {
	    	adjustViewForTouch(validTouch, p);
			RawInputHandler.instance().touchesBegan(event);
		}
    }

	@Override
	public void touchesMoved(MotionEvent event) {
    	CGPoint p = new CGPoint(event.getX(), event.getY());

    	boolean validTouch = isValidTouch(p);

		//don't let user interact with the game if the game is over
		if (!this.levelModel.gameOver) {
	    	adjustViewForTouch(validTouch, p);
			RawInputHandler.instance().touchesMoved(event);
		}
		else {
			// After game over, an invalid touch-and-release move resets the guide line.
			if (!validTouch && this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndRelease) {
				this.guideLine.reset();
			}
		}
	}

	/**
	 * A touch that ends without an aim, or after game over, is not passed to the input handler.
	 */
	@Override
	public void touchesEnded(MotionEvent event) {
		//don't let user interact with the game if the game is over
        if (guideLine == null || guideLine.endPosition == null || guideLine.endPosition.equals(guideLine.startPosition)
        		|| this.levelModel.gameOver) {
        	return;
        }

		// The point is stored before the handler runs, and startAvatarThrow posts this stored
		// position.
		lastTouchEndedPoint = new CGPoint(event.getX(), event.getY());

		RawInputHandler.instance().touchesEnded(event);
    }

	/**
	 * Control types other than press-button fire on touch up. During a camera-only scroll each tap
	 * doubles its speed, and after the initial scroll a touch-and-release aim is reset.
	 */
	public void handleTouchUpEvent(NSNotificationCenter.NSNotification notification) {
		if (this.guideLine.controlType != GuideLine.ControlType.ControlTypeTouchAndPressButton) {
			this.launchProjectileFromTap();
		}

		if (VerticalCameraScroller.instance().isCameraOnlyScroll) {
			// tapping during the camera scroll speeds it up
			VerticalCameraScroller.instance().speed *= 2.0f;
			if(!VerticalCameraScroller.instance().isInitialScroll &&
			   this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndRelease)
			{
				this.guideLine.reset();
			}
		}
	}

	/**
	 * Touch-and-release fires when a drag ends.
	 */
	public void handleDragEndEvent(NSNotificationCenter.NSNotification notification) {
    	if (this.guideLine.controlType == GuideLine.ControlType.ControlTypeTouchAndRelease) {
			this.launchProjectileFromTap();
		}
	}

    public void handleVerticalCameraScroll(NSNotificationCenter.NSNotification notification) {
        Float offset = (Float)notification.object;
        if (!VerticalCameraScroller.instance().isCameraOnlyScroll) {

        	// Outside camera-only scrolls the board moves with the scroll, so both guide-line ends
        	// and avatarZ shift by the same z offset; the reveal poll posts 0 to start in sync.
        	this.guideLine.startPosition.set(this.guideLine.startPosition.x,  0.0F, this.guideLine.startPosition.z + offset);
        	this.guideLine.endPosition.set(this.guideLine.endPosition.x, 0.0F, this.guideLine.endPosition.z + offset);
        	this.guideLine.refreshView();

        	this.avatarZ += offset;
        }
    }

    /**
     * Only camera-only scrolls hide the fire and swap buttons and move both avatars to the
     * foreground layer.
     */
    public void handleStartScrolling() {
    	if (VerticalCameraScroller.instance().isCameraOnlyScroll) {
    		// hide the buttons and move the avatars to the foreground layer while scrolling
			this.fireButtonHidden(true);
			this.swapButtonHidden(true);

    		((AssistantAvatarDriveStar)this.assistantAvatar.associatedView()).moveToForegroundLayer();
    		((LauncherAvatarDriveStar)this.avatar.associatedView()).moveToForegroundLayer();
    	}
    }
    
	protected void showHugeText(HugeTextDriveModel.MessageType type) {
		if (hugeTextDriveModel != null) {
			hugeTextDriveModel.showText(type);
		}
	}
	
    /**
     * At the end of the first scroll the start text is scheduled after 500 ms and the dispenser
     * layers and background are set up. Every scroll end returns the avatars to the background
     * layer and restores the fire and swap buttons. The simulate timer is created only once, here.
     */
    public void handleFinishScrolling() {
    	if (VerticalCameraScroller.instance().isInitialScroll) {
            Runnable r = new Runnable() {
                public void run() {
                    showGameStartHugeText();
                }
            };
            new Handler().postDelayed(r, 500); 

            this.setupDispenserLayer();
            this.background.updateLayers();

        }

		((AssistantAvatarDriveStar)this.assistantAvatar.associatedView()).moveToBackgroundLayer();
		((LauncherAvatarDriveStar)this.avatar.associatedView()).moveToBackgroundLayer();

		this.fireButtonHidden(this.guideLine.controlType != GuideLine.ControlType.ControlTypeTouchAndPressButton);
		// hide the swap button when there are no more bubbles
		this.swapButtonHidden(this.levelModel.nextPendingBubble==null);

		if (this.timerSelector == null) {
            this.timerSelector = GameLoopTimerSelector.timerSelector(GameActivity.timerSelectorName, 
            		new Runnable() { 
            				public void run() { simulate(); } }, 0, .03333333507180214, true);
            GameController.instance().addGameLoopTimerSelector(this.timerSelector, true);
		}
	}

	protected void showEndGameLoseDialog() {
		BubbleItem inGameBubbleItem = null;
		// failureReason must be set before this runs. More bubbles are offered for the no-bubbles
		// failure and the undo of the shot for a doom hit, with IAP enabled and the item defined.
		if (this.failureReason.equals(GameContext.instance().appStrings.getString("FAILURE:NO_BUBBLES"))) {
			inGameBubbleItem =
				this.extraBubbleItem(BubbleItem.BonusType.BonusTypeExtraBubblesEndOfGame);
		} else if (this.failureReason.equals(GameContext.instance().appStrings.getString("FAILURE:HIT_DOOM"))) {
			inGameBubbleItem = this.extraBubbleItem(BubbleItem.BonusType.BonusTypeRewind);
		}

		if (inGameBubbleItem != null && ConfigManager.instance().boolValue("ENABLE_IAP")) {
			this.enableMenu(false);

			// Both branches keep the dialog in continuePlayingDialog so didJumpOutOfPage can close
			// it.
			this.continuePlayingDialog = ContinuePlayingDialogView.dialog();

			this.continuePlayingDialog.show(inGameBubbleItem);
		} else {
			this.continuePlayingDialog = ContinuePlayingDialogView.dialog();

			this.continuePlayingDialog.showGameOver(failureReason);
		}
	}

	/**
	 * Each tick of the baby timer starts the next baby's win animation; after the last baby the
	 * timer removes itself by name.
	 */
	protected void startBabyWin() {
		if (this.currentBabyIndex < this.levelModel.babies.size()) {
			Baby baby = this.levelModel.babies.get(currentBabyIndex);
			baby.setAnimationState(Baby.BabyAnimationState.BabyAnimationStateWin);
			currentBabyIndex++;
		} else {
			GameController.instance().removeGameLoopTimerSelector(GameActivity.babyTimerSelectorName);
			this.babyTimerSelector = null;
		}
	}

	/**
	 * Disables the controls and plays the lose animations. A doom hit shows the doom-loss text
	 * after a second, and that text's progress callback shows the lose dialog; other failures show
	 * it through a timer registered under the baby name.
	 */
	public void handleFailure() {
		this.enableMenu(false);

		this.avatar.startLose();
		for (Baby baby : this.levelModel.babies) {
			baby.setAnimationState(Baby.BabyAnimationState.BabyAnimationStateLose);
		}

		// custom delay of 1 second
		if (this.failureReason.equals(GameContext.instance().appStrings.getString("FAILURE:HIT_DOOM"))) {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                	showHugeText(HugeTextDriveModel.MessageType.MessageTypeDoomLoss);
                }
            };
            handler.postDelayed(r, 1000);
		} else {
			// delay of 2 seconds
	        this.babyTimerSelector = GameLoopTimerSelector.timerSelector(GameActivity.babyTimerSelectorName, new Runnable(){ public void run() {
	        	showEndGameLoseDialog();
	        } }, 2, 0, true);
	        GameController.instance().addGameLoopTimerSelector(this.babyTimerSelector, true);
		}
	}

	// this is called after the score is ready and when the remaining launching is finished.
	public void handleGameOverShowDialog() {
		// The first call decides the outcome. A later call acts only while leftover bubbles were
		// being fired and have all been shot, and it judges the multiplied score against the first
		// target.
		this.guideLine.setHidden(true);
		if (this.gameOverShowedDialog) {
			if (this.shouldShowCompletionDialog && this.remainingBubblesLauncher.remainingBubblesToShoot <= 0) {
				// Judged on the multiplied score, as the first pass and the result are.
				if ((int) (this.levelModel.scoreCalculator().totalScore * this.levelModel.scoreCalculator().finalScoreMultiplier)
						< this.levelModel.scoreCalculator().targetScores.get(0)) {
		        	this.failureReason = GameContext.instance().appStrings.getString("FAILURE:ZERO_STARS");
					this.handleFailure();
				} else {
					this.showGameOverSuccessDialog();
				}

				this.shouldShowCompletionDialog = false;
			}
		} else {
			this.gameOverShowedDialog = true;

			if (gamePauseDialogView != null) {
				gamePauseDialogView.dismiss();
			}

			if (this.failureReason != null) {
				this.handleFailure();
			} else {
				// fire any remaining bubbles, then decide between success and failure
				int futureEndScore = this.levelModel.scoreCalculator().totalScore;

				boolean remainingBubbles = this.levelModel.bubblesRemaining() > 0;

				if (remainingBubbles)
				{
					this.remainingBubblesLauncher = new RemainingBubblesLauncher();

					futureEndScore += this.remainingBubblesLauncher.calculateTotalScore();
					this.remainingBubblesLauncher.start();
					this.shouldShowCompletionDialog = true;
				}

				// Apply multiplier
				futureEndScore = (int) (futureEndScore * this.levelModel.scoreCalculator().finalScoreMultiplier);

				// Example: a score of 800, leftover bubbles worth 300, multiplier 1.5 and a first
				// target of 1500 give (800 + 300) × 1.5 = 1650, so the win starts while the
				// bubbles still fly. A miss fails at once without leftovers and waits for the
				// second pass with them.
				if (futureEndScore >= levelModel.scoreCalculator().targetScores.get(0))
				{
					levelModel.pendingBubble = null;
					levelModel.nextPendingBubble = null;

					this.avatar.startWin();

					// start the babies' win animations one after another
					if (this.levelModel.babies.size() > 0) {
						// The first baby starts here and the others follow from startBabyWin; the
						// index was reset to 0 in resetForLevel.
						Baby baby = this.levelModel.babies.get(currentBabyIndex);
						baby.setAnimationState(Baby.BabyAnimationState.BabyAnimationStateWin);

						currentBabyIndex++;
			            this.babyTimerSelector = GameLoopTimerSelector.timerSelector(GameActivity.babyTimerSelectorName,
			            		new Runnable(){ public void run() {
			            			startBabyWin();
			            		} }, 0, .1F, true);
			            GameController.instance().addGameLoopTimerSelector(this.babyTimerSelector, true);
					}

				} else {
					if (!remainingBubbles) {
			        	this.failureReason = GameContext.instance().appStrings.getString("FAILURE:ZERO_STARS");
						this.handleFailure();
					}
				}

			    SoundEffect.play(
					GameContext.instance().appConstants.soundEffectNames.getString("level_completed"),
							1);

			}
		}
	}

	/**
	 * Stores the reason carried by the notification; a null reason means the level ended without
	 * failure and shows the level-end text. The low-bubbles offer is hidden either way.
	 */
	public void handleGameOver(NSNotificationCenter.NSNotification notification) {
		this.failureReason = (String)notification.object;
		this.enableMenu(false);

		if (this.failureReason == null) {
			showHugeText(HugeTextDriveModel.MessageType.MessageTypeLevelEnd);
		}

		this.lowBubblesOverlayView.setVisibility(View.INVISIBLE);
	}

	public void handleGameOver() {
		this.failureReason = null;
		this.enableMenu(false);

		if (this.failureReason == null) {
			showHugeText(HugeTextDriveModel.MessageType.MessageTypeLevelEnd);
		}

		this.lowBubblesOverlayView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Logs a finish event with the score, leftovers, items used and chain and drop totals, updates
	 * the user's lifetime stats, and refreshes quests. A star count of -1 marks abandonment, and
	 * puzzle completion is reported only for at least one star.
	 */
	private void sendFinishLevelChangeEvent(int numStars, int numCoins, int numGems) {
		ChangeEvent.FinishLevelChangeEvent flce = new ChangeEvent.FinishLevelChangeEvent();
		flce.time = GameContext.instance().now();
		flce.islandNumber = this.levelModel.islandNumber;
		flce.levelNumber = this.levelModel.levelNumber;
		flce.currentScore = this.levelModel.scoreCalculator().totalScore;

		flce.stars = numStars;
	    flce.coinsAwarded = numCoins;
		flce.gemsAwarded = numGems;

		// What is remaining ?
		flce.bubblesUncleared = this.levelModel.bubbles.size();
		flce.goalsRemaining = this.levelModel.goalsRemaining;

		// how many bubbles were left
		if (numStars >= 0) {
			// Finished levels report the count stored at game over, abandoned ones the live count.
			flce.bubblesRemaining = this.levelModel.gameOverBubblesRemaining;
		} else {
			flce.bubblesRemaining = this.levelModel.bubblesRemaining();
		}
		
		flce.timeSpent = (int)(GameContext.instance().nowAsDouble() - levelModel.startTime);
		List<String> itemIds = new ArrayList<String>();
		for (final BubbleItem item : this.levelModel.powerUps) {
			Integer Id = item.id;
			itemIds.add(Id.toString());
		}
		flce.itemIds = itemIds;

		flce.maxChainCount = this.levelModel.scoreCalculator().maxChainCount;
		flce.totalDroppedScore = this.levelModel.scoreCalculator().totalDroppedScore();
		flce.totalPoppedScore = this.levelModel.scoreCalculator().totalPoppedScore();
		flce.bubblesFired = this.levelModel.bubblesFired;
		flce.totalBubblesDropped = this.levelModel.scoreCalculator().totalBubblesDropped;
		flce.totalBubblesPopped = this.levelModel.scoreCalculator().totalBubblesPopped;
		flce.babiesSaved = this.levelModel.babiesSaved;

		UserData userData = GameContext.instance().userInfo.userData;
		userData.updateUserStat("totalDropped", flce.totalBubblesDropped);
		userData.updateUserStat("totalPopped", flce.totalBubblesPopped);
		userData.updateUserStat("babiesSaved", flce.babiesSaved);

		GameContext.instance().addChangeEvent(flce);

		if (numStars > 0) {
			QuestManager.instance().completePuzzleWithRating(numStars, this.levelModel.levelDescriptor.name);
		}
		
		QuestManager.instance().refreshTasks();
	}


	/**
	 * Gives childId a fresh unlocked progress entry with no level completed, replacing any entry
	 * it had, and redraws that island.
	 */
	protected void addUnlockedIslandProgress(int childId) {
		WorldMap world = WorldMap.instance();
		IslandProgress ip = new IslandProgress();
		ip.isUnlocked = true;
		ip.maxLevelCompleted = -1;

		GameContext.instance().userInfo.userData.islandProgress.put(Island.islandKey(childId), ip);
		for (Island island : world.islands) {
			if (island.islandNumber==childId) {
				island.refreshView();
				break;
			}
		}
	}
	
	/**
	 * Raises the completed level for at least one star, then unlocks every locked, not-coming-soon
	 * island whose parent is unlocked, not coming soon and fully completed, and whose star
	 * threshold the user meets. Unlocking any island marks the cached level dirty.
	 */
	protected void unlockIslands(int numStars, List<Integer> unlockedThresholdIslands) {
		GameContext gc = GameContext.instance();
		final int totalStars = gc.userInfo.userData.userStars();
		IslandProgress ip = (IslandProgress) gc.userInfo.userData.islandProgress.get(Island.islandKey(levelModel.islandNumber));
		Boolean unlockedIsland = false;
		
		if (numStars >= 1) {
			if (ip.maxLevelCompleted < levelModel.levelNumber) {
				ip.maxLevelCompleted = levelModel.levelNumber;
			}
		}
		
		for (String islandKey : gc.islands.keySet()) {
			IslandData islandData = (IslandData) gc.islands.get(islandKey);
			IslandProgress islandProgress = (IslandProgress) gc.userInfo.userData.islandProgress.get(islandKey);
			IslandData parentIslandData = (IslandData) gc.islands.get(Island.islandKey(islandData.parentId));
			IslandProgress parentIslandProgress =
					(IslandProgress) gc.userInfo.userData.islandProgress.get(Island.islandKey(islandData.parentId));
			
			// Example: a parent with 10 levels and maxLevelCompleted 9, and a child threshold of
			// 20 with 22 stars, unlock the child and list it; a threshold of 0 unlocks without
			// listing.
			if (islandData!=null && parentIslandData!=null && parentIslandProgress!=null &&
					(islandProgress == null || !islandProgress.isUnlocked) &&
					!islandData.comingSoon &&
					parentIslandProgress.isUnlocked &&
					!parentIslandData.comingSoon &&
					parentIslandProgress.maxLevelCompleted == parentIslandData.levels.size() - 1 && 
					(islandData.starThreshold <= totalStars)) {
				addUnlockedIslandProgress(islandData.islandNumber);
				unlockedIsland = true;
				if (islandData.starThreshold>0) {
					final Integer islandNumber = islandData.islandNumber;
					unlockedThresholdIslands.add(islandNumber);
				}
			}
		}
		
		if (unlockedIsland) {
			GameContext.instance().userInfo.dirtyCachedLevel();
		}
	}
	
	/*
	 * Returns
	 * 	rewardGems
	 * 	rewardCoins
	 * 	numStars
	 * 	energyReward
	 * 	highScore
	 * 	unlockedThresholdIslands
	 */

	protected StormHashMap updateGameStateForGameOver() {
		// Applies the multiplier, rates stars only when there is no failure, and merges progress
		// so the high score moves only with a star and stars never fall. A first three-star finish
		// with mastery gems pays gems instead of coins. Without a model or descriptor, 1 coin and
		// a high score of 1 are returned.
		StormHashMap result = new StormHashMap();
		Integer rewardGems = 0;
		Integer rewardCoins = 1;
		Integer numStars = 0;
		Integer energyReward = 0;
		Integer highScore = 1;
		
		List<Integer> unlockedThresholdIslands = new ArrayList<Integer>();
		
		boolean previouslyHit3Stars=false;

		if (this.levelModel != null && this.levelModel.levelDescriptor!=null) {
			
			// Apply multiplier to total score
			this.levelModel.scoreCalculator().applyFinalScoreMultiplier();

			// Only want to add stars if we won
			if (this.failureReason == null) {
				numStars = this.levelModel.scoreCalculator().calculateStarRating();
			}

			IslandProgress ip = (IslandProgress) GameContext.instance().userInfo.userData.islandProgress.get(
					Island.islandKey(this.levelModel.islandNumber));

			LevelProgress lp = null;
			if (ip != null) {
				// Without island progress the new level progress is built but never stored.
				lp = (LevelProgress) ip.levelProgress().get(Island.levelKey(this.levelModel.levelNumber));
			}
			if (lp == null) {
				lp = new LevelProgress();

				if (numStars >= 1) {
					// Can't get a high score without one star
					lp.highScore = this.levelModel.scoreCalculator().totalScore;
				}
				lp.stars = numStars;

				if (ip != null) {
					ip.levelProgress().put(Island.levelKey(this.levelModel.levelNumber), lp);
				}
			} else {
				previouslyHit3Stars = lp.stars == 3;

				if (numStars >= 1) {
					// only update highscore if we got at least 1 star
					lp.highScore = Math.max(lp.highScore, levelModel.scoreCalculator().totalScore);
				}

				lp.stars = Math.max(lp.stars, numStars);
			}

			highScore = lp.highScore;

			if (!previouslyHit3Stars && numStars == 3 && this.levelModel.levelDescriptor.levelMasteryGemsAwarded > 0) {
				rewardGems = this.levelModel.levelDescriptor.levelMasteryGemsAwarded;
				GameContext.instance().userInfo.adjustFavorAmount(-rewardGems);
			} else {
				// The coin table is indexed by star count, so it needs entries for 0 to 3; a table
				// of 0, 10, 20, 30 capped at 25 gives 25 for three stars.
				rewardCoins = (Integer)this.levelModel.levelDescriptor.coinsAwarded.get(numStars);
				rewardCoins = Math.min(rewardCoins, GameContext.instance().appConstants.maximumCoinsAwarded);
				GameContext.instance().userInfo.adjustCashAmount(-rewardCoins);
			}

			// The mastery schedule is used only when three stars were reached on an earlier play;
			// both schedules are keyed by the star count as text.
			if(previouslyHit3Stars) {
				energyReward = this.levelModel.levelDescriptor.energyMasterySchedule.getInt(numStars.toString());				
			} else {
				energyReward =  this.levelModel.levelDescriptor.energySchedule.getInt(numStars.toString());				
			}
		}
		
		unlockIslands(numStars, unlockedThresholdIslands);
		GameContext.instance().userInfo.userData.addToEnergy(energyReward);

		this.sendFinishLevelChangeEvent(numStars, rewardCoins, rewardGems);
		
		result.put("rewardGems", rewardGems);
		result.put("rewardCoins", rewardCoins);
		result.put("numStars", numStars);
		result.put("energyReward", energyReward);
		result.put("highScore", highScore);
		result.put("unlockedThresholdIslands", unlockedThresholdIslands);
		
		return result;
	}

	private void showGameOverSuccessDialog(){
		if (!this.showedEndOfLevelDialog) {
			StormHashMap dict = this.updateGameStateForGameOver();
			// The dialog shows the level one-based.
			Integer level = this.levelModel.levelNumber + 1; 
			dict.put("level", level); 
			dict.put("levelName", this.levelModel.levelDescriptor.name);
			
			Integer score = this.levelModel.scoreCalculator().totalScore;
			dict.put("score", score);
			
			LevelCompletedDialogView lcdv = 
				LevelCompletedDialogView.viewWithDictionary(dict, this);
			lcdv.show();
			this.showedEndOfLevelDialog = true;
		}
	}

	public void showGameOverFailureDialog(){
		if (!this.showedEndOfLevelDialog) {
			StormHashMap dict = this.updateGameStateForGameOver();
			dict.put("failureReason", this.failureReason);
			dict.put("levelName", this.levelModel.levelDescriptor.name);
			Integer score = this.levelModel.scoreCalculator().totalScore;
			dict.put("score", score);
			// The failure dialog shows the energy cost as a negative reward, replacing the
			// schedule value returned above.
			dict.put("energyReward", -this.levelModel.levelDescriptor.energyCost);
				
			LevelFailedDialogView lfdv =
				LevelFailedDialogView.viewWithDictionary(dict, this);
			lfdv.show();
			SoundEffect.play(
					GameContext.instance().appConstants.soundEffectNames.getString("level_failed"));
			this.showedEndOfLevelDialog = true;
		}
	}


	public void showInGameBoostInfoDialog() {
		BoostInfoDialogView dialog = BoostInfoDialogView.dialogWithItemIds(this, this.levelModel.levelDescriptor.inGamePowerUps);
		dialog.show();
	}
	
	/**
	 * Picks a random throw sound and redraws until it differs from the previous one. Example: with
	 * 3 sounds and last index 1 it repeats until 0 or 2; with a single sound the first draw is
	 * kept.
	 */
	private void playThrowSound() {
		int count = GameContext.instance().appConstants.throwingBubbleSoundNames.size();
		if (count > 0) {
			int index = 0;
			do {
				index = (int)(Math.random() * count);
			}
			while (count > 1 && index == lastThrowSoundIndex);
			SoundEffect.play(GameContext.instance().appConstants.throwingBubbleSoundNames.get(index));
			lastThrowSoundIndex = index;
		}
	}

	/**
	 * Plays the sound of the largest threshold key not above numBubblesRemoved: with keys "3", "6"
	 * and "10", removing 7 plays the "6" sound and removing 2 plays none.
	 */
	public void playBubbleLandedSoundForBubblesRemoved(int numBubblesRemoved,
			int numBubblesDropped) {
		Integer largestThresholdMet = -1;
		for (String threshold : GameContext.instance().appConstants.bubblePopSoundThresholds.keySet()) {
			Integer nextThreshold = Integer.parseInt(threshold);
			if (numBubblesRemoved >= nextThreshold) {
				if (largestThresholdMet < nextThreshold) {
					largestThresholdMet = nextThreshold;
				}
			}
		}

		if (largestThresholdMet != -1) {
			String popSound = GameContext.instance().appConstants.bubblePopSoundThresholds.getString(largestThresholdMet.toString());
			SoundEffect.play(popSound);
		}
	}

	/**
	 * Spawns the poison type's "special" particle at the dispenser offset from the assistant, and
	 * only when that name is not empty.
	 */
	public void showPoisonParticleOnAssistant() {
		StormHashMap map = (StormHashMap)GameContext.instance().appConstants.typeParticleMapping.get("poison");
		if (map != null) {
			String particleName = map.getString("special");
			if (particleName.length() > 0) {
				LevelDriveStar driveStar = (LevelDriveStar)this.levelModel.associatedView();
				driveStar.createParticleEffect(particleName, Vertex.make(
						this.assistantAvatar.position.x + AppOffset.DISPENSER_POISON_OFFSET.x,
						0,
						this.avatarZ + AppOffset.DISPENSER_POISON_OFFSET.z));
			}
		}
	}
	
	private void swapButtonHidden(boolean hidden) {
		// Swap uses GONE while fire uses INVISIBLE, so a hidden fire button keeps its place in the
		// layout.
		int visibility = hidden ? View.GONE : View.VISIBLE;
		this.swapHelperButton.setVisibility(visibility);
	}

	private void fireButtonEnabled(boolean enabled) {
		this.fireButton.setEnabled(enabled);
	}
	
	private void fireButtonHidden(boolean hidden) {
		int visibility = hidden ? View.INVISIBLE : View.VISIBLE;
		this.fireButton.setVisibility(visibility);
	}

	@Override
    public void onStart() {
        AppBase.markTime("GameActivity onStart");
        super.onStart();
    }

	@Override
    public void onResume() {
        AppBase.markTime("GameActivity onResume");
        super.onResume();
        
		// Reloading happens only when arriving from the home screen.
		resumeGame(HomeActivity.instance().jumpingHomeToGameActivity);
    }
	
	/**
	 * Hides the game behind a black overlay unless a title screen already covers it, resets the
	 * reveal flag and starts the viewUtil poll on the game loop under the name "GameViewUtil".
	 */
	private void resumeGame(boolean reload) {
		shouldReload = reload;
		
		// so we don't get a home screen flash
		if(titleScreenView == null) {
			hide(true);
		}
		show = false;
		//run the update loop now
		GameLoopTimerSelector viewUtilTimer =
				GameLoopTimerSelector.timerSelector("GameViewUtil", viewUtil, 0, 0.1, true);
		GameController.instance().addGameLoopTimerSelector(viewUtilTimer);
	}

	/**
	 * Hiding adds the overlay once and pauses rendering; unhiding only removes the overlay, since
	 * viewUtil resumes rendering itself.
	 */
	public void hide(boolean shouldHide) {
		AppBase.markTime("GameActivity hide " + (shouldHide ? "YES" : "NO"));
    	if(shouldHide) {
    		if (overlay == null) {
		    	overlay = new ProcessingView(this);
		    	overlay.setBackgroundColor(Color.BLACK);
				this.addContentView(overlay, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    		}
			if (this.glview != null) {
				this.glview.pauseRendering();
			}
    	} else {
			if(overlay != null) {
				if (overlay.getParent()!=null && overlay.getParent() instanceof ViewGroup) {
					((ViewGroup)overlay.getParent()).removeView(overlay);
				}
				overlay.setBackgroundResource(0);
				overlay = null;
				AppBase.markTime("game loaded");
			}
    	}
	}
	
	/**
	 * Reveal flag: set on the first pass with everything loaded, cleared again whenever textures
	 * are queued.
	 */
	boolean show = false;
	// polled until textures are loaded and the GL view has drawn, then reveals the game
	private Runnable viewUtil = new Runnable() {
        public void run() {
			if (TextureManager.instance.isQueuedTexturesEmpty() && preloadCompleted) {
                if (!show) {
					show = true;
				}
				else if (!backgroundLoaded() && shouldReload) {
					// On a later ready pass with no background yet, a reload builds the level;
					// after that the view resumes rendering and waits for the GL view's first
					// frame.
					resetForLevel();
				}
				else {
					if (glview!=null && glview.isPaused()) {
						glview.resumeRendering();
					}
					
					if (glview == null || glview.hasDrawn()) {
						if(titleScreenView == null) {
							CallCenter.getGameActivity().hide(false);
						}
						else {
							HomeActivity.instance().hideTitleScreen(true);
							HomeActivity.instance().hide(true);
							((ViewGroup)titleScreenView.getParent()).removeView(titleScreenView);
							titleScreenView = null;
						}

						AppBase.markTime("GameActivity loaded");
						GameController.instance().removeGameLoopTimerSelector("GameViewUtil");

						if (shouldReload) {
							// The same top offset setupCamera pushed the camera back by, so the
							// scroll travels exactly that distance.
							float cameraDiff = ((float)Math.max(CallCenter.getGameActivity().levelModel.height - AppOffset.MAXIMUM_ROWS, 0) + 3) * AppOffset.ROW_PROPORTION;

							VerticalCameraScroller.instance().startScrolling(cameraDiff, AppOffset.SCROLL_SPEED);

							CallCenter.getGameActivity().didJumpIntoPage();
							HomeActivity.instance().jumpingHomeToGameActivity = false;
							NSNotificationCenter.defaultCenter().postNotification(
									"didReceiveCameraVerticalScroll",
									0.0F);
						}
                    }
				}
			}
			else {
				// if queuedTextures has any thing then undraw
				show = false;
                if (glview != null && !glview.isPaused()) {
					glview.pauseRendering();
				}
			}
        }
    };
	
	@Override
    public void onPause() {
        AppBase.markTime("GameActivity onPause");
        super.onPause();

		// Stops the poll while paused; onResume starts a new one.
		GameController.instance().removeGameLoopTimerSelector("GameViewUtil");
    }
	
	@Override
    public void onStop() {
        AppBase.markTime("GameActivity onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppBase.markTime("GameActivity onDestroy");
        super.onDestroy();
        // Teardown runs after the base class has been destroyed, and the model is dropped
        // afterwards.
        didJumpOutOfPage();
        levelModel = null;
    }
    
	@Override
	public void onBackPressed() {
		// After an end dialog this also goes to the lobby, and the back handling below still runs.
		if (showedEndOfLevelDialog) {
			GameController.instance().goToLobby();
		}

		if (!ViewUtil.handleBackPressed()) {
			// A level that would refund nothing asks for quit confirmation with its energy cost, 1
			// without a descriptor; otherwise a plain exit question is shown.
			if (this.energyGainOnExit() == 0) {
				int energyCost = 1;
				if (levelModel!=null && levelModel.levelDescriptor!=null)
					energyCost = levelModel.levelDescriptor.energyCost;
				QuitConfirmDialogView qcdv = QuitConfirmDialogView.view(this.getContext(), false, energyCost);
				ViewUtil.showOverlay(qcdv);
			} else {
				MessageDialogView view =
					MessageDialogView.getViewWithFailureMessage(
							this, "Are you sure you want to exit this puzzle?",
							"goToLobby");

				view.show();
			}
		}
	}
	
	public boolean backgroundLoaded() {
		// The background counts as loaded once it has at least one layer.
		return background!=null && background.layers!=null && background.layers.size()>0;
	}
	
	public boolean canShowQuestAlertView() {
		// Quest alerts may show when no level is running or it is not over, and no overlay is
		// showing.
		return (levelModel == null || !levelModel.gameOver) && !ViewUtil.showingOverlay();
	}

	@Override
	public void openSettingsPage() {
		super.openSettingsPage();
	}
	
	/**
	 * Looks up a particle name by type and then by particle type, and spawns it near the
	 * assistant's dispenser offset.
	 */
	public void showParticleOnAssistant(String type, String particleType) {

    	String particleName = null;
    	StormHashMap typeParticleMapping = GameContext.instance().appConstants.typeParticleMapping;
        if (typeParticleMapping != null) {
        	StormHashMap dictionary = typeParticleMapping.getDictionary(type);
        	if (dictionary != null) {
                particleName = typeParticleMapping.getDictionary(type).getString(particleType);
        	}
        }

        if(particleName != null) {
            // With these precedences randomX lies in [-0.5, 0.5) and randomZ in [-1, 0).
            float randomX =  (float)Math.random() - .5f  * 1f;
            float randomZ = (float)Math.random() - 1f * 1f;

            LevelDriveStar driveStar = (LevelDriveStar)levelModel.associatedView();
        	driveStar.createParticleEffect(particleName , Vertex.make(
        			this.assistantAvatar.position.x + AppOffset.DISPENSER_POISON_OFFSET.x + randomX,
                    0,
                    this.avatarZ + AppOffset.DISPENSER_POISON_OFFSET.z + randomZ));

        } 
    }

	@Override
	protected void startOpenGL() {
		glview = new GLView(this, this);
		// The GL view is sized to half the oriented screen in each direction.
		glview.orientation = 1;
		// Set the size for the opengl part
		glview.setViewSize(ScreenMetrics.orientedWidth() / 2, ScreenMetrics.orientedHeight() / 2);
	}

	@Override
	public boolean getTouchDetected() {
		return RawInputHandler.instance().getTouchDetected();
	}

	@Override
	public void multiTouchBegan(MotionEvent event) {
		RawInputHandler.instance().multiTouchBegan(event);
	}

	@Override
	public void touchesCancelled(MotionEvent event) {
		RawInputHandler.instance().touchesCancelled(event);
	}
	
	@Override
	public void preloadComplete() {
		// Preloader callback; the reveal poll cannot pass until this has run.
		preloadCompleted = true;
	}

	public static class SwipeView extends View {
		public SwipeView(Context context) {
			super(context);
		}
	}
}
