/*
 * Runs the home screen: an OpenGL view with an inflated Android layout on top, showing the world
 * map, a header and a footer, and routing the player into levels. onCreate builds the GL view and
 * hands it any GL events queued earlier; initialize inflates the layout and then either sends a
 * new player straight into the first level or enters the page. Each onResume covers the screen
 * with a black overlay and registers a polling timer. When textures and preloading are done, the
 * timer removes the overlay and calls hasLoaded, which opens any island or level queued by the
 * static gotoNextLevel helpers. Island-selection notifications switch the footer between the
 * normal map and a regional radial menu listing the island's levels.
 */
package com.belratix.app.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.contextmenuviews.radialcontextmenuview.RadialContextMenuView;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.app.model.LevelProgress;
import com.belratix.app.model.UserData;
import com.belratix.app.model.WorldMap;
import com.belratix.app.utilities.GameUtils;
import com.belratix.app.utilities.Preloader;
import com.belratix.app.utilities.QuestAlertManager;
import com.belratix.app.utilities.TutorialManager;
import com.belratix.app.views.GameHeaderView;
import com.belratix.app.views.LevelSelectDialogView;
import com.belratix.app.views.OutOfEnergyDialogView;
import com.belratix.app.views.ProfileDialogView;
import com.belratix.app.views.SettingDialogView;
import com.belratix.base.ConfigManager;
import com.belratix.base.DisplayNotice;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.ContextMenu;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.ProcessingView;
import com.belratix.base.view.S8ImageView;
import com.belratix.casual.StormApi;
import com.belratix.casual.activity.HomeActivityBase;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.controllers.InputHandling.RawInputHandler;
import com.belratix.casual.models.Quest;
import com.belratix.casual.models.QuestManager;
import com.belratix.casual.models.QuestTask;
import com.belratix.casual.models.UserInfo;
import com.belratix.casual.util.CommonUtil;
import com.belratix.casual.views.GLView;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.motionLib.MotionSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the delegate for header refreshes, finished package downloads, preloader
 * completion, quest notifications and the out-of-energy dialog closing.
 */
public class HomeActivity extends HomeActivityBase implements GameHeaderView.GameHeaderViewRefreshDelegate, DownloadManager.PackageDelegate, Preloader.PreloaderDelegate, QuestManager.NotificationObserver, DialogView.Delegate {
	/*
	 * Singleton
	 */
	private static HomeActivity instance = new HomeActivity();
	/**
	 * Returns the activity that most recently ran onCreate, or the eager placeholder before any
	 * has.
	 */
	public static HomeActivity instance() {
		return instance;
	}

	/*
	 * Objects to handle set up of the OpenGL view within our Activity
	 */
	public GLView glview;
	/*
	 * The root view of this activity
	 */
	public RelativeLayout contentView;
	public boolean goingToLobby;
	/*
	 * The header view
	 */
	private GameHeaderView gameHeaderView;
	/*
	 * The container for the game footer views
	 */
	private View gameFooterView;
	/*
	 * The name of the currently selected island
	 */
	private TextView islandNameLabel;
	/*
	 * The current star count/max star count for the current island
	 */
	private TextView islandStarLabel;
	/*
	 * The container for the regional footer views
	 */
	private RelativeLayout regionalFooterView;
	/**
	 * Polled every 0.1 by the "HomeViewUtil" timer that onResume registers. It finishes only after
	 * two ticks in a row find the texture queue empty and preloading complete. Example: tick 1
	 * ready sets show true and returns; tick 2 not ready resets show and pauses rendering; tick 3
	 * ready sets show again; tick 4 ready runs the completion path.
	 */
	private Runnable viewUtil = new Runnable() {
		public void run() {
			if (TextureManager.instance.isQueuedTexturesEmpty() && preloadCompleted) {
				if (!show) {
					show = true;
					return;
				}
				// Rendering was paused by hide(true) or by a not-ready tick, so it is resumed only
				// here, once loading is done.
				if (glview != null && glview.isPaused()) 
					glview.resumeRendering();
				AppBase.markTime("HomeActivity loaded");
				// The timer removes itself, so the completion path runs once per onResume.
				GameController.instance().removeGameLoopTimerSelector("HomeViewUtil");
				// Without a title screen the black overlay is removed. With one, the title screen
				// is hidden only after the first level has been completed.
				if (titleScreenView == null) {
					hide(false);
				} else if (GameContext.instance().userInfo.userData.hasCompletedFirstLevel()) {
					hideTitleScreen(true);
				}
				instance().hasLoaded();
			} else {
				// Resetting show means a later ready tick only arms the flag, so readiness must
				// again hold on two consecutive ticks.
				show = false;
				if (glview != null && !glview.isPaused()) 
					glview.pauseRendering();
			}
		}
	};


	/*
	 * Activity callbacks
	 */
	@Override
	public void onCreate() {
		AppBase.markTime("HomeActivity onCreate");
		// GL events queued on the eager placeholder, before any GL view existed, move to this
		// activity so initOpenGLView can pass them to the new view.
		if (instance != null && instance != this) {
			queuedGLEvents.addAll(instance.queuedGLEvents);
			instance.queuedGLEvents.clear();
		}
		instance = this;
		CallCenter.registerBackgroundActivity(this);

		// The GL view is created and set as content before the base onCreate runs.
		initOpenGLView();
		super.onCreate();
	}

	@Override
	public void startBackgroundPrefetching() {
		// Prefetches on a background thread. Its priority drops by one when it is at or above
		// normal, so it competes less with the UI and render threads. Any exception is logged and
		// the thread simply ends.
		new Thread() {
			@Override
			public void run() {
				int priority = Thread.currentThread().getPriority();
				if (priority >= Thread.NORM_PRIORITY) {
					Thread.currentThread().setPriority(priority - 1);
				}
				try {
					// Creates the overlay early; hide(true) reuses it because it only builds one
					// when overlay is null.
					instance().overlay = new ProcessingView(instance());
					preloadAnimationComp();
				} catch (Exception e) {
					Log.d("Storm8", "================== BACKGROUND PREFETCH THREAD CRASHED: "+String.valueOf(e), e);
				}
			}
		}.start();
	}

	/**
	 * Preloads every bundled composition file with a layout name. Files starting "avatar_" or
	 * "baby_" share one atlas name each; any other file uses its name without the extension, so
	 * "fish_idle.pbin" gives "fish_idle". A name with no dot makes substring(0, -1) throw, which
	 * the prefetch thread's catch logs, ending the loop.
	 */
	public void preloadAnimationComp() {
		for(String file: DownloadManager.instance().bundleFilesPbin){
			String layout;
			if(file.startsWith("avatar_")){
				layout = "avatar_texture_atlas";
			}else if(file.startsWith("baby_")){
				layout = "baby_texture_atlas";
			}else{
				int suffixIndex = file.lastIndexOf('.');
				layout = file.substring(0, suffixIndex);
			}
			
			MotionSystem.instance.preloadCompositionFromFile(file,layout);
		}

	}

	/**
	 * Sets up a portrait GL view at the oriented screen size and 60 frames per second.
	 */
	protected void initOpenGLView() {
		glview = new GLView(this,RawInputHandler.instance());
		glview.orientation = Configuration.ORIENTATION_PORTRAIT;
		glview.setViewSize(ScreenMetrics.orientedWidth(), ScreenMetrics.orientedHeight());
		setContentView(glview);
		glview.setFrameRate(60);
		// Rendering is started and then paused at once, so nothing is drawn until viewUtil resumes
		// it after loading.
		glview.startRendering();
		glview.pauseRendering();
		// Events queued before the view existed are handed over in order. The list is then cleared
		// so they are not queued twice.
		for (Runnable r : queuedGLEvents) {
			glview.queueEvent(r);
		}
		queuedGLEvents.clear();
	}

	/*
	 * User Picture
	 */
	private S8ImageView userProfilePicture;
	private TextView userName;

	/*
	 * Buttons
	 */
	private Button messagesButton;
	private Button messageCountButton;

	private ImageView friendBubble1;
	private ImageView friendBubble2;
	private ImageView friendBubble3;

	private StormHashMap facebookBubbles;

	private Button socialButton;
	private Button backButton;
	private Button collectButton;
	private Button collectMaxButton;

	/*
	 * Labels
	 */
	private TextView infoLabel;
	private TextView starLabel;
	/**
	 * Time of the last info-label refresh, compared against INFO_REFRESH_TIME, which is in
	 * milliseconds.
	 */
	private long lastRefreshTime;
	private int INFO_REFRESH_TIME = 1000;
	protected GameLoopTimerSelector refreshInfoHeaderTimer;
    private ImageView settingButton;
    public SettingDialogView settingDialogView;
    private ProfileDialogView profileDialogView ;
    
    /**
     * An empty string means no level is queued for hasLoaded.
     */
    private String nextIslandLevelNumber = "";
    private boolean showAlert = true;
    /**
     * Two-tick readiness flag used only by viewUtil and reset in onResume.
     */
    private boolean show = false;
    /**
     * Starts true and becomes false only while onResume waits on the cloud-clearing preload;
     * preloadComplete sets it back to true.
     */
    private boolean preloadCompleted = true;
    /**
     * Tracks whether the overlay is attached, so hide(true) adds it only once and hide(false)
     * removes it only when it is shown.
     */
    public boolean isProcessingViewShowing = false;
    
   

	/**
	 * Inflates the home layout, then either jumps into the first level or into this page
	 */
	@Override
	public void initialize() {
		AppBase.markTime("HomeActivity initialize");
		// onResume starts rendering only once this flag is set.
		initialized = true;

		hideTitleScreen();

		this.setupScreenMetrics();

		// Sound is loaded on its own thread so layout inflation does not wait for it.
		new Thread(){
			@Override
			public void run() {
				AppBase.instance().loadSound();
			};
		}.start();
				

		LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is added over the GL view with addContentView rather than replacing it, so
		// Android widgets sit on top of the rendered map.
		View containerView = li.inflate(this.getLayout(), null, false);
		this.addContentView(containerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		contentView = (RelativeLayout) this.findViewById(R.id.content_view);
		gameHeaderView = (GameHeaderView) this.findViewById(R.id.game_header_view);
		gameFooterView = this.findViewById(R.id.game_footer_view);
		islandNameLabel = (TextView) this.findViewById(R.id.island_name_label);
		islandStarLabel = (TextView) this.findViewById(R.id.island_star_label);
		regionalFooterView = (RelativeLayout) this.findViewById(R.id.regional_footer_view);
        infoLabel = (TextView) this.findViewById(R.id.info_label);
        
        settingButton  = (ImageView)this.findViewById(R.id.setting_button);
        settingButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				HomeActivity.this.pressedSetting();
			}
		});

		// Scales the inflated views to the screen; this runs after every view lookup above.
		ScreenMetrics.adjustViewGroup(containerView);
		
		// Show title screen
		if (this.titleScreenView == null)
			this.showTitleScreen();

		// A player who has not finished the first level skips the home page. The first island and
		// level 0 are set for GameActivity with no power-ups, and the game starts. If
		// getFirstIsland returns null, neither the game nor didJumpIntoPage runs.
		if (!GameContext.instance().userInfo.userData.hasCompletedFirstLevel()) {
			AppBase.markTime("jump into level 1");
			WorldMap.instance().nextSelectedIslandIndex = 1;
			Island firstIsland = WorldMap.instance().getFirstIsland();
			if (firstIsland != null) {
				CallCenter.set("GameActivity", "currentLevelNumber", 0);
				CallCenter.set("GameActivity", "currentIsland", firstIsland);
				CallCenter.set("GameActivity", "selectedPowerUps", null);
				GameController.instance().goToGame();
			}
		} else {
			this.didJumpIntoPage();
		}


	}


	protected void refreshInfoHeader() {
		// The timer fires more often than this, so the 1000 ms check makes most ticks do nothing.
		// When a refresh does run, the label is cleared, shown and stripped of its background.
		if ((infoLabel != null) && (System.currentTimeMillis() - lastRefreshTime >= INFO_REFRESH_TIME)) {
			
			UserInfo userInfo = GameContext.instance().userInfo;
			infoLabel.setText("");
			infoLabel.setVisibility(View.VISIBLE);
			infoLabel.setBackgroundResource(0);
			lastRefreshTime = System.currentTimeMillis();
		}
	}
	
	protected void startRefreshInfoHeaderTimer() {
		// The null check means repeated didJumpIntoPage calls register only one timer.
		// stopRefreshInfoHeaderTimer removes it by the same name and clears the field so it can be
		// registered again.
		if (refreshInfoHeaderTimer == null) {
			refreshInfoHeaderTimer = GameLoopTimerSelector.timerSelector("HomeActivity.refreshInfoHeader()", new Runnable() {
				public void run() {
					refreshInfoHeader();
				}
			}, 0.0, 0.2, true);
			GameController.instance().addGameLoopTimerSelector(refreshInfoHeaderTimer);
		}
	}

	protected void viewDidLoad() {}

	public int getLayout() {
		return (R.layout.home_activity);
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public void didJumpIntoPage() {
		// Does nothing until AppBase.hasLoaded is set. Otherwise it tells the game activity it has
		// been left and then sets up the map, music, delegates, observer and header for this page.
		// didJumpOutOfPage undoes the delegates, observer, map, promotion button and timer.
		if (AppBase.hasLoaded) {
			if(CallCenter.getGameActivity() != null)
				CallCenter.getGameActivity().didJumpOutOfPage();
			super.didJumpIntoPage();

			UserData userData = GameContext.instance().userInfo.userData;
			// Centers on the island the player asked for, or on the furthest one when that is 0.
			// Example: islandToCenterOn 0 and furthest island 4 gives index 4.
			WorldMap.instance().nextSelectedIslandIndex = userData.islandToCenterOn != 0 ? userData.islandToCenterOn : userData.furthestIslandNumber();

			DownloadManager.instance().packageDelegates.add(this);
			StormApi.instance().checkpoint();
			playBgMusic();
			GameController.instance().gameHeaderViewRefreshDelegate = this;
			GameUtils.instance().userDisplayLevel = GameContext.instance().userInfo.getLevel();
			refresh();

			// Show the map
			WorldMap.instance().show();
			// Set the initial footer mode
			if (WorldMap.instance().mode == WorldMap.MapMode.MapModeNormal)
				hideRegionalMap();
			else {
				showRegionalMap();
			}

			// Register for the island selected event
			NSNotificationCenter.defaultCenter().addObserver(this, "handleIslandSelectedEvent", "didSelectIsland");

			// The Handler posts to the calling thread's looper and enables ambient sounds 500 ms
			// after the page is entered.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					HomeActivity.this.setAmbientSoundsEnabled(true);
				}
			}, 500);
			
			// Show the promotion button; collapse it if it is invisible
			if ((gameHeaderView != null) && (gameHeaderView.promotionButtonView != null)) {
				gameHeaderView.promotionButtonView.showPromotionButton(true);
				// An invisible promotion button is set to GONE so it takes no layout space.
				if (gameHeaderView.promotionButtonView.getVisibility() == View.INVISIBLE) {
					gameHeaderView.promotionButtonView.setVisibility(View.GONE);
				}
			}
			
			this.refreshHeader();
			
			startRefreshInfoHeaderTimer();
			
			this.gameHeaderView.refreshQuestButtons();

		}
	}
	
	@Override
	public void refreshHeader(){
		gameHeaderView.refreshHeader();
	}

	@Override
	public void didJumpOutOfPage() {
		// Mirrors didJumpIntoPage, removing each registration made there so a paused page gets no
		// download, header or island callbacks.
		super.didJumpOutOfPage();
		DownloadManager.instance().packageDelegates.remove(this);
		GameController.instance().gameHeaderViewRefreshDelegate = null;
		NSNotificationCenter.defaultCenter().removeObserver(this);
		WorldMap.instance().hide();
		this.setAmbientSoundsEnabled(false);
		if ((gameHeaderView != null) && (gameHeaderView.promotionButtonView != null)) {
			gameHeaderView.promotionButtonView.showPromotionButton(false);
		}
		stopRefreshInfoHeaderTimer();
	}
	
	public void stopRefreshInfoHeaderTimer() {
		// Removes the timer by the same name string used when it was registered.
		GameController.instance().removeGameLoopTimerSelector("HomeActivity.refreshInfoHeader()");
		refreshInfoHeaderTimer = null;	
	}

	@Override
	protected void setupScreenMetrics() {
		// Get the density for this device
		try {
			// A failure reading the density is ignored, and the density keeps its previous value.
			if ((getResources() != null) && (getResources().getDisplayMetrics() != null))
				ScreenMetrics.density = getResources().getDisplayMetrics().density;
		} catch (Exception e) {
		}

		// Get the content size in portrait orientation
		View v = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
		int w = v.getWidth();
		int h = v.getHeight();
		// Width and height are swapped when needed so that w ≤ h, giving portrait dimensions
		// whatever the current orientation.
		if (w > h) {
			int swap = w;
			w = h;
			h = swap;
		}

		// Setup the orientation and scaling factors
		ScreenMetrics.setNativeDimensions(w, h);
		ScreenMetrics.setOrientation(Configuration.ORIENTATION_PORTRAIT);
		// Scaling is relative to a 480-unit height. Example: an oriented height of 960 gives a
		// SCALING_FACTOR of 2.0.
		ConfigManager.instance().setValue("SCALING_FACTOR", ScreenMetrics.orientedHeight() / 480.0f);
	}

	public void populateCurrentItemList(List<Object> currentList) {}

	private void updateSocialButtons() {}

	public void pressedSetting(){
		SoundEffect.play("tap");
		// A new settings dialog is built on every press; the field keeps only the latest one.
		settingDialogView = new SettingDialogView(this);
		settingDialogView.show();
    }
	public void showUserProfile(){
		// Any existing profile dialog is dismissed before a new one is made, so only one is
		// referenced.
		if (profileDialogView != null)
			profileDialogView.dismiss(this);
		profileDialogView = new ProfileDialogView(this);
		profileDialogView.show();
	}

	public void pressedMessages() {
		
	}

	public void pressedSocial() {}

	public void pressedMessageCount() {
		pressedMessages();
	}

	public void gotoIsland(String levelNumber) {
		gotoIslandLevel(levelNumber, true);
	}

	public void dialogDidClose(View dialog) {
		// Runs when the out-of-energy dialog closes, since gotoIslandLevel sets this activity as
		// its delegate. The level is retried only if energy now covers the cost, and the
		// remembered number is cleared either way.
		if (GameContext.instance().userInfo.userData.energy() >= GameContext.instance().appConstants.levelEnergyCost)
			gotoIsland(lastGoToIslandNumber);
		lastGoToIslandNumber = null;
	}

	/**
	 * Level number from the last gotoIslandLevel call, kept so dialogDidClose can retry it.
	 */
	private String lastGoToIslandNumber;

	/**
	 * Stores the level and alert choice for hasLoaded to open once loading has finished.
	 */
	public void queueGotoIslandLevel(String levelNumber,boolean showAlert){
		nextIslandLevelNumber = levelNumber;
		this.showAlert = showAlert;
	}
	
	/**
	 * Opens the level-select dialog for a level of the selected island. With showAlert set and
	 * energy below levelEnergyCost, the energy dialog is shown instead. Example: energy 3, cost 5
	 * shows it, and closing it retries only if energy reached 5.
	 */
	public void gotoIslandLevel(String levelNumber,boolean showAlert) {
		Island selectedIsland = WorldMap.instance().selectedIsland;
		lastGoToIslandNumber = levelNumber;

		if (showAlert && (GameContext.instance().userInfo.userData.energy() < GameContext.instance().appConstants.levelEnergyCost)) {
			OutOfEnergyDialogView energyDialog = OutOfEnergyDialogView.dialog(this);
			energyDialog.setDelegate(this);
			energyDialog.show();
		} else if (selectedIsland != null) {
			Island island = selectedIsland;
			// levelNumber must be a decimal integer string; anything else makes parseInt throw
			// NumberFormatException.
			Integer itLevelNumber = Integer.parseInt(levelNumber);
			LevelSelectDialogView levelDialog = LevelSelectDialogView.dialog(this, island, itLevelNumber);
			levelDialog.show();
			
			// start the tutorial if there is one for the level and for the pre-game
			LevelDescriptor levelDesc = (LevelDescriptor) island.levels().get(itLevelNumber);
			
			// With no descriptor or no tutorial, the tutorial start is skipped.
			// updateAfterTutorialStart still runs after the dialog is shown, so the dialog can
			// react to a tutorial started just before.
			if ((levelDesc != null) && (levelDesc.levelTutorial != null)) {
				TutorialManager.instance().start(levelDesc.levelTutorial, levelDesc.levelTutorial.preGameSteps);
			}
			levelDialog.updateAfterTutorialStart();
			gameHeaderView.hideQuestArrow();
		}
	}

	private void showRegionalMap() {
		// Needs a non-null selectedIsland. The sound plays even if the island's data is not on the
		// client, in which case the method returns before changing any view.
		SoundEffect.play("bubble_menu_pop_1");

		// Set the regional footer view parameters
		IslandData islandData = WorldMap.instance().selectedIsland.islandData;
		if (!islandData.existsOnClient())
			return;
		// Setup the regional page
		RadialContextMenuView menuView = (RadialContextMenuView) ContextMenu.menu().menuView();
		// The menu view is detached before being added again below. Android's addView throws
		// IllegalStateException for a view that already has a parent.
		if (menuView != null)
			menuView.clearAllAnimations();
		contentView.removeView(ContextMenu.menu().menuView());
		islandNameLabel.setText(islandData.name); // Name of the selected
													// island

		regionalFooterView.setVisibility(View.VISIBLE);
		gameHeaderView.hideBackButton(false);

		// Animation fade out game footer and fade in regional footer to replace
		// it.
		if (gameFooterView.getVisibility() == View.VISIBLE) {
			gameFooterView.setVisibility(View.INVISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
			anim.setDuration(200);
			gameFooterView.startAnimation(anim);
		}
		Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in);
		anim.setStartOffset(200);
		regionalFooterView.startAnimation(anim);

		// Add the circle menu
		ContextMenu.menu().setAttribute("circleOriginX", ScreenMetrics.orientedWidth(), null);
		ContextMenu.menu().setAttribute("circleOriginY", ScreenMetrics.orientedHeight(), null);
		ContextMenu.menu().setAttribute("startAngle", 40.0f, null);
		ContextMenu.menu().setAttribute("endAngle", 320.0f, null);
		ContextMenu.menu().setAttribute("menuRadius", 115.0f, null);

		contentView.addView(ContextMenu.menu().menuView());

		
		// Add the menu items
		ArrayList<StormHashMap> menuItems = new ArrayList<StormHashMap>();
		// Progress is looked up by island key. With none stored, every level counts 0 stars and
		// none is marked locked or current.
		IslandProgress islandProgress = (IslandProgress) GameContext.instance().userInfo.userData.islandProgress.get(Island.islandKey(islandData.islandNumber));
		List<LevelDescriptor> levels = islandData.levels;
		int index = 0;
		int stars = 0;
		int maxStars = 0;
		for (Object obj : levels) {
			LevelDescriptor level = (LevelDescriptor) obj;
			LevelProgress levelProgress = null;
			int levelStars = 0;
			String image = "level_progress_star_0.png";
			StormHashMap menuItem;
			String action = "gotoIsland";
			String levelTitle = "";
			
			if ((islandProgress != null) && (islandProgress.levelProgress != null) && (islandProgress.levelProgress.get(Island.levelKey(index)) != null)) {
				levelProgress = (LevelProgress) islandProgress.levelProgress.get(Island.levelKey(index));
			}
			
			if (levelProgress != null)
				levelStars = levelProgress.stars;
			
			// Each level adds its stars to the total and 3 to the maximum. Example: three levels
			// with 3, 1 and 0 stars label the island "4/9".
			stars += levelStars;
			maxStars += 3;

			// Zero stars means a level is locked with no action when index > maxLevelCompleted +
			// 1, and current when equal. Example: maxLevelCompleted 2 makes index 3 current and
			// index 4 locked. Any value other than 0, 1 or 2 shows the three-star image.
			switch (levelStars) {
			case 0:
				if (islandProgress != null) {
					if (index > islandProgress.maxLevelCompleted +1) {
						image = "level_progress_locked.png";
						action = "";
					} else if (index == islandProgress.maxLevelCompleted + 1) {
						levelTitle = "currentLevel";
					}
				}
				break;
			case 1:
				image = "level_progress_star_1.png";
				break;
			case 2:
				image = "level_progress_star_2.png";
				break;
			default:
				image = "level_progress_star_3.png";
				break;
			}

			menuItem = new StormHashMap();
			{
				menuItem.put("id", "level" + level.name);
				menuItem.put("image", "level_bubble_select.png");
				menuItem.put("imageDown", "level_bubble_select_down.png");
				// The target names the "homeViewControllerTarget" entry added to parameters below,
				// which is this activity. The action and params fit gotoIsland(String), so these
				// names must stay in step.
				menuItem.put("target", "<homeViewControllerTarget>");
				menuItem.put("action", action);
				menuItem.put("title", level.name);
				menuItem.put("level", levelTitle);
				menuItem.put("progress", image);
				// params holds the zero-based position in the list, not level.name.
				menuItem.put("params", String.valueOf(index));
			}
			menuItems.add(menuItem);
			index++;
		}

		this.islandStarLabel.setText(String.valueOf(stars) + "/" + String.valueOf(maxStars));
		StormHashMap parameters = new StormHashMap();
		{
			parameters.put("homeViewControllerTarget", this);
		}
		ContextMenu.menu().showMenuWithTarget("main-menu", null, parameters, menuItems);
	}

	private void hideRegionalMap() {
		SoundEffect.play("waves_01");

		// Show the back button state and the game footer
		this.gameHeaderView.hideBackButton(true);
		this.gameFooterView.setVisibility(View.VISIBLE);

		// Animation fade out regional footer view
		if (this.regionalFooterView.getVisibility() == View.VISIBLE) {
			this.regionalFooterView.setVisibility(View.INVISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
			anim.setDuration(200);
			this.regionalFooterView.startAnimation(anim);
		}

		// Remove the context menu
		ContextMenu.menu().hideMenu();

		// Animation fade in game footer view
		Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in);
		anim.setStartOffset(400);
		this.gameFooterView.startAnimation(anim);
	}

	// Forwards touch events to the raw input handler
	protected void touchesBegan(MotionEvent event) {
		// Touch phases are passed to the shared raw input handler unchanged.
		RawInputHandler.instance().touchesBegan(event);
	}

	protected void touchesMoved(MotionEvent event) {
		RawInputHandler.instance().touchesMoved(event);
	}

	protected void touchesEnded(MotionEvent event) {
		RawInputHandler.instance().touchesEnded(event);
	}

	protected void downloadComplete(DownloadManager.Download download) {
		download.targetFile.length();
	}

	protected void getFacebookPicture(String fbuid) {}

	private void loadFriendImages(int index) {}

	public void handleIslandSelectedEvent(NSNotificationCenter.NSNotification notification) {
		// Hide or show the regional view
		Island island = WorldMap.instance().selectedIsland;
		// A non-null selected island shows the regional menu, and null returns to the normal
		// footer.
		if (island != null) {
			showRegionalMap();
		} else {
			hideRegionalMap();
		}
	}

	private void playBgMusic() {
		String bgMusicFile = GameContext.instance().appConstants.lobbyBgMusicFile;
		// Music plays only when the app constants define a lobby track.
		if (bgMusicFile !=  null) CommonUtil.playBgMusic(bgMusicFile);
	}

	public void playBackButtonSound() {
		SoundEffect.play("main_menu_flip");
	}

	public void playBubbleButtonSound() {
		SoundEffect.play("bubble_menu_pop_1");
	}

	public void setAmbientSoundsEnabled(boolean enabled) {
	}

	@Override
	public void onResume() {
		AppBase.markTime("HomeActivity onResume");
		super.onResume();

		// Start rendering
		if ((glview != null) && initialized) {
			glview.startRendering();
		}
		
		if (this.titleScreenView == null) {
			this.hide(true);
		}
		
		// A queued island that is still locked needs the cloud-clearing preload. preloadCompleted
		// stays false until preloadComplete, which keeps viewUtil from finishing.
		if( nextIsland != null && !nextIsland.unlocked()){
			Preloader.instance().preloadCloudClearing();
			preloadCompleted = false;
			Preloader.instance().checkPreloadingWithDelegate(this);
		}
		
		// Goes through instance(), which is this activity after onCreate.
		HomeActivity.instance().didJumpIntoPage();
		
		show = false;

		// Registers the readiness poll, which removes itself once loading is done and is also
		// removed in onPause.
		GameLoopTimerSelector glts = GameLoopTimerSelector.timerSelector("HomeViewUtil", viewUtil, 0.0, 0.1, true);
		GameController.instance().addGameLoopTimerSelector(glts);
	}
	
	public void hasLoaded(){
		
		// A queued island takes precedence. gotoNextIsland opens its level "0" after one second,
		// so any queued level number is dropped.
		if( nextIsland != null){
			gotoNextIsland(nextIsland);
			nextIsland = null;
			// The island's first level replaces any level queued with it.
			nextIslandLevelNumber = "";
		}else if( nextIslandLevelNumber != ""){
			HomeActivity.instance().gotoIslandLevel(nextIslandLevelNumber,showAlert);
			nextIslandLevelNumber = "";
		}
		// Quest notifications and alerts are unblocked only after loading, so they appear over a
		// finished screen.
		QuestManager.instance().addObserver(this);
		QuestManager.instance().setBlockNotifications(false);
		QuestAlertManager.instance().showNextAlertView();
	}

	@Override
	public void onPause() {
		AppBase.markTime("HomeActivity onPause");
		
		// Leaves the page before rendering stops, and removes the readiness poll so it does not
		// run while paused.
		this.didJumpOutOfPage();

		// Stop rendering
		if (glview != null) {
			glview.stopRendering();
		}
		GameController.instance().removeGameLoopTimerSelector("HomeViewUtil");


		super.onPause();
	}

	@Override
	public void packageComplete(String packageIdentifier) {
		// A finished download may change content, so the whole page is refreshed.
		refresh();
	}

	// ====================================================================================
	// OpenGL related
	// ====================================================================================
	/**
	 * This is used to verify if a thread has the right OpenGL Context
	 */
	public boolean isCurrentGLThread() {
		// Returns true while no GL view exists, so any thread passes this check until then.
		return (glview == null) || glview.isCurrentGLThread();
	}

	/**
	 * Gets gl view
	 */
	public GLView getGLView() {
		return glview;
	}

	/**
	 * The right way to release OpenGL resources
	 */
	public void releaseOpenGLResource() {
		if (glview != null) {
			glview.releaseResource();
		}
	}

	/**
	 * Runnables submitted before the GL view exists. initOpenGLView flushes them, and onCreate
	 * moves them over from a previous instance.
	 */
	private List<Runnable> queuedGLEvents = new ArrayList<Runnable>();

	/**
	 * Queues a GL event
	 */
	public void queueGLEvent(Runnable r) {
		// Runs through the GL view when there is one; otherwise the event waits in queuedGLEvents.
		if (glview != null) {
			glview.queueEvent(r);
		} else {
			queuedGLEvents.add(r);
		}
	}

	/**
	 * Renders a frame
	 */
	public void renderGLFrame() {
		if (glview != null) {
			// Does nothing before the GL view exists.
			glview.requestRender();
		}
	}

	// Lifecycle event handlers
	@Override
	protected void onRestart() {
		AppBase.markTime("HomeActivity onRestart");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		AppBase.markTime("HomeActivity onStop");
		super.onStop();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	// ***************************************
	// Back Button handling
	//****************************************
	@Override
	public void onBackPressed() {
		// Back is first offered to ViewUtil. If it does not handle it, the detail map deselects
		// its island instead of leaving the activity.
		if (!ViewUtil.handleBackPressed()) {
			if (WorldMap.instance().mode == WorldMap.MapMode.MapModeDetail) {
				WorldMap.instance().setSelectedIsland(null);
			} else {
				super.onBackPressed();
			}
		}

	}

	public void onHudButtonPressed(GameHeaderView.HudButtonType button) {
		// Each HUD button maps to its header action. Values not listed here do nothing.
		switch (button) {
			case CashButton:
				gameHeaderView.pressedCashButton();
				break;
			case GemButton:
				gameHeaderView.pressedGemButton();
				break;
			case EnergyButton:
				gameHeaderView.pressedEnergyButton();
				break;
			case PromotionButton:
				gameHeaderView.promotionButtonView.promotionButtonTapped(gameHeaderView.promotionButtonView);
				break;
			case BackButton:
				gameHeaderView.pressedBackButton();
				break;
		}
	}

	@Override
	public void preloadComplete(){
		// Lets viewUtil finish once the texture queue is also empty.
		preloadCompleted = true;
	}

	//to hide empty gray area before all the composition loaded on atlas. 
	public ProcessingView overlay;
	/**
	 * hide(true) pauses rendering and attaches a black full-screen overlay, created once and
	 * attached once however often it is called. hide(false) detaches the overlay from its parent
	 * if it is showing; rendering is resumed by viewUtil.
	 */
	public void hide(boolean shouldHide) {
		AppBase.markTime("HomeActivity hide "+((shouldHide) ? "YES" : "NO"));
		if (shouldHide) {
			if (glview != null)
				glview.pauseRendering();
			
			if (overlay == null) {
				overlay = new ProcessingView(this);
			}
			if (!isProcessingViewShowing) {
				overlay.setBackgroundColor(Color.BLACK);
				this.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			isProcessingViewShowing = true;
			return;
		}
		if (overlay != null) {
			if (isProcessingViewShowing) {
				if (overlay.getParent() != null && overlay.getParent() instanceof ViewGroup)
					((ViewGroup)overlay.getParent()).removeView(overlay);
			}
			isProcessingViewShowing = false;
		}
	}
	
	/**
	 * Island queued by gotoNextLevel, checked in onResume and opened and cleared in hasLoaded.
	 */
	Island nextIsland = null;
	public void queueNextIsland(Island value){
		nextIsland = value;
	}
	
	/**
	 * Level numbers are zero-based here, since gotoNextIsland opens "0", so currentLevel equal to
	 * the island's level count means no level is left. Example: with 10 levels, 4 queues level "4"
	 * and 10 queues the next island. With no next island and a non-promo island, a completion
	 * message is shown.
	 */
	public static void gotoNextLevel(Context context, Integer currentLevel){
		Island nextIsland = WorldMap.instance().nextIsland();
		if(!maxLevelReachedForIsland(currentLevel)){
			String levelNumber = currentLevel.toString();
			HomeActivity.instance().queueGotoIslandLevel(levelNumber, true);
		}else if( nextIsland != null){
			HomeActivity.instance.queueNextIsland(nextIsland);
		}else if(!WorldMap.instance().selectedIsland.isPromo()){
			MessageDialogView message = MessageDialogView.getViewWithSuccessMessage(context, GameContext.instance().appStrings.getString("LAST_LEVEL_COMPLETED"));
			message.show();
		}
	}
	
	public static void gotoNextIsland(Island island){
		if(island != null){
			// The Handler posts to the calling thread's looper. The first level opens 1000 ms
			// after the island is selected, with the energy check on.
			WorldMap.instance().selectNextIsland(island);							
			// Open the first level of the new island after a short delay
			Runnable nextIslandRunner = new Runnable() 
            { 
                public void run() 
                { 
                    HomeActivity.instance().gotoIslandLevel("0", true);  
                } 
            }; 

            Handler nextIsland = new Handler(); 
                nextIsland.postDelayed(nextIslandRunner, 1000);
		}
	}
	
	/**
	 * True only when currentLevel equals the selected island's level count. It is false with no
	 * selected island and for any other value, including larger ones.
	 */
	public static boolean maxLevelReachedForIsland(int currentLevel){
		boolean result = false;
    	if( WorldMap.instance().selectedIsland != null){
    		Island island = WorldMap.instance().selectedIsland;
    		IslandData islandData = island.islandData;
    		int maxIslandLevel = islandData.levels.size();
    		if( maxIslandLevel == currentLevel ) result = true;
    	}
    	return result;
	}

	public boolean canShowQuestAlertView() {
		return true;
	}
	
	@Override
	public void questManagerNotification(NSNotificationCenter.NSNotification notification) {
		// Quest buttons are refreshed for every notification, including names not handled below.
		gameHeaderView.refreshQuestButtons();

		if ("progressedQuestTasks".equals(notification.name)) {
			// Handle the progress quest notification
			boolean isNew = false;
			// Each handled notification carries its list in userInfo under the notification's own
			// name.
			List<QuestTask> questTasks = (ArrayList<QuestTask>) notification.userInfo.getArray(notification.name);
			// Custom-type tasks get customQuestProgressUpdate. Any non-empty list sets isNew, so
			// the progress arrow shows whenever a task progressed.
			for (QuestTask qt : questTasks) {
				Quest quest = qt.quest();
				if (quest.customType != Quest.CustomType.None)
					this.customQuestProgressUpdate(qt);
				if (!isNew) {
					isNew = true;
				}
			}
			if (isNew) {
				gameHeaderView.showProgressQuestArrow();
			}
			return;
		}
		
		if ("unstartedQuests".equals(notification.name)) {
			// Handle the unstarted (new) quest notification
			List<Quest> quests = (List<Quest>) notification.userInfo.getArray(notification.name);
			boolean isNew = false;
			// The arrow shows if any quest reports isNew; once one does, later quests are not
			// checked.
			for (Quest quest : quests) {
				if (!isNew) {
					isNew = quest.isNew();
				}
			}
			if (isNew) {
				gameHeaderView.showNewQuestArrow();
			}
			return;
		}
		
		if ("completedQuests".equals(notification.name)) {
			// Handle the completed quest notification - just do the custom quest updates
			List<Quest> quests = (List<Quest>) notification.userInfo.getArray(notification.name);
			// Only custom-type completed quests reach customQuestCompleteUpdate.
			for (Quest quest : quests) {
				if (quest.customType != Quest.CustomType.None)
					this.customQuestCompleteUpdate(quest);

				List<DisplayNotice> mnotices = GameContext.instance().mandatoryNotices;
				if (mnotices == null) 
					mnotices = new ArrayList<DisplayNotice>();
			}
		}
	}
	
	
	/**
	 * Hook for custom-type quest progress; it is empty here.
	 */
	public void customQuestProgressUpdate(QuestTask task) {
	}
	
	/**
	 * Hook for custom-type quest completion; it is empty here.
	 */
	public void customQuestCompleteUpdate(Quest quest) {
	}

	
}
