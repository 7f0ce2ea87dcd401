/*
 * Shows a settings overlay in which the player switches music and sound, push notifications and
 * colour-blind mode, and picks one of two control types. Each change is sent through ClientApi.
 * The controls are then filled from the UserInfo held by GameContext. The constructor inflates the
 * layout, wires the listeners in initOutlets and then calls refresh to fill the labels. Closing
 * goes through dismiss, which clears and refreshes the home screen, applies the stored control
 * type to a running game, and reopens the pause dialog when the opener has set fromPause.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.GuideLine;
import com.belratix.app.utilities.GameUtils;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.util.GameContextOfflineCacheManager;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.casual.StormApi;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.UserInfo;
import com.belratix.casual.util.ClientApi;

public class SettingDialogView extends DialogView
{
	/**
	 * Kept so the help dialog can be built with the same context after construction.
	 */
	private Context context;
	private CheckBox musicSwitch;
	private CheckBox blindSwitch;
	private CheckBox notifySwitch;
	private Button backButton;
	private TextView versionLabel;
	private TextView uidLabel;
	private TextView mobIdLabel;
	private TextView nameLabel;
	private S8ImageView profileImageView;
	private View loginView;
	private View logoutView;
	private View extrasView;
	private ImageView helpButton;
	private Button inputOption1;
	private Button inputOption2;
	/**
	 * Set by whoever opens the dialog and read only in dismiss.
	 */
	public boolean fromPause;
	
	
	public SettingDialogView(Context context) {
		super(context);
		this.context = context;
		
		// The layout is attached to this view, so it must be inflated before initOutlets, whose
		// findViewById calls search these children.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);
		
		initOutlets();
		
		// Runs after initOutlets because it writes to the labels found there; together with the
		// call inside initOutlets, updateSettings runs twice during construction.
		refresh();
	}
	
	public int getLayout() {
		return R.layout.setting_dialog_view;
	}

	protected void initOutlets()
	{
		musicSwitch = (CheckBox)findViewById(R.id.music_switch);
		// Each checkbox is wired only if the layout contains it, and updateSettings checks the
		// same three for null.
		if (musicSwitch != null)
		{
			musicSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeEffectsState(v);
				}
			});
		}
		
		blindSwitch = (CheckBox)findViewById(R.id.blind_switch);
		if (blindSwitch != null)
		{
			blindSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeColorBlindState(v);
				}
			});
		}
		
		notifySwitch = (CheckBox)findViewById(R.id.notify_switch);
		if (notifySwitch != null)
		{
			notifySwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeNotifyBonusState(v);
				}
			});
		}
		
		versionLabel = (TextView)findViewById(R.id.version_label);
		mobIdLabel = (TextView)findViewById(R.id.mob_id_label);
		nameLabel = (TextView)findViewById(R.id.name_label);
		uidLabel = (TextView)findViewById(R.id.uid_label);
		extrasView = findViewById(R.id.extras_view);
		// The UID label stays hidden, although updateSettings still writes the id into it.
		uidLabel.setVisibility(INVISIBLE);
		
		extrasView.setVisibility(INVISIBLE);
		
		loginView = findViewById(R.id.login_view);
		
		backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		helpButton = (ImageView)findViewById(R.id.help_button);
		// The help button is shown and made clickable only when the user info carries a help URL.
		if (GameContext.instance().userInfo.helpUrl != null)
		{
			helpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					helpPressed();
				}
			});
		}
		else
		{
			helpButton.setVisibility(INVISIBLE);
		}
		
		inputOption1 = (Button)findViewById(R.id.input_option1);
		inputOption2 = (Button)findViewById(R.id.input_option2);
		View.OnClickListener l = new View.OnClickListener() {
			public void onClick(View v) {
				changeInputMethod((Button)v);
			}
		};
		inputOption1.setOnClickListener(l);
		inputOption2.setOnClickListener(l);
		// The stored controlType is compared with ControlType ordinals; if it matches neither,
		// both buttons stay unselected and both get their "up" backgrounds.
		if (GameContext.instance().userInfo.userData.controlType == GuideLine.ControlType.ControlTypeTouchAndRelease.ordinal()) {
			inputOption1.setSelected(true);
			inputOption2.setSelected(false);
		}
		else if (GameContext.instance().userInfo.userData.controlType == GuideLine.ControlType.ControlTypeTouchAndPressButton.ordinal()) {
			inputOption1.setSelected(false);
			inputOption2.setSelected(true);
		}
		// Backgrounds are derived from the selected flags, so this call must follow the
		// setSelected calls above.
		updateInputOptions();
		
		updateSettings();
		
		// Hide the reset button
		View resetButton = findViewById(R.id.reset_button);
		if (resetButton != null) {
			resetButton.setVisibility(View.INVISIBLE);
		}
	}
	
	public static void showView(Context context) {
		SettingDialogView dialog = new SettingDialogView(context);
		ViewUtil.showOverlay(dialog);
	}

	public void refresh()
	{
		// No separator is added, so a version name of "2.1" shows as "Bubble2.1".
		versionLabel.setText("Bubble" + AppBase.getVersionName());

		// The config flag is re-read on every refresh, so the extras panel can appear after
		// initOutlets has hidden it.
		if (ConfigManager.instance().boolValue("SHOW_EXTRA_SETTINGS"))
		{
			extrasView.setVisibility(VISIBLE);
		}
		else
		{
			extrasView.setVisibility(INVISIBLE);
		}
		
		updateSettings();
	}
	
	private void helpPressed() {
		HelpDialogView view = new HelpDialogView(context);
		view.show();
	}
	
	/**
	 * Only reads the current UserInfo into the controls; setChecked does not fire the
	 * OnClickListeners, so filling the checkboxes sends nothing back through ClientApi.
	 */
	public void updateSettings()
	{
		UserInfo userInfo = GameContext.instance().userInfo;
		
		if (musicSwitch != null)
		{
			musicSwitch.setChecked(userInfo.soundSettings.isMusicSoundEnabled);
		}
		
		if (notifySwitch != null)
		{
			notifySwitch.setChecked(userInfo.userData.pushNotificationEnabled);
		}
		
		if (blindSwitch != null)
		{
			blindSwitch.setChecked(userInfo.userData.colorBlindModeEnabled);
		}
		
		mobIdLabel.setText("Support ID: " + userInfo.mobId);
		uidLabel.setText(String.format("UID: %d", userInfo.id));
		
		
		{
			// The picture and the name are applied only when GameUtils returns a value, so
			// otherwise the layout's current content stays.
			String userPicture = GameUtils.userPictureUrl();
			if (userPicture != null)
			{
				this.profileImageView.setImageUrl(userPicture);
			}
		}

		{
			String userName = GameUtils.userFullName();
			if (userName != null)
			{
				this.nameLabel.setText(GameUtils.userFullName());
			}
		}

	}
	
	public void playTapSound()
	{
		AppBase.instance().playTapSound();
	}
		
	/**
	 * Also called from resetButton and refreshArt, so every close path plays the tap sound and
	 * runs the home and game updates below.
	 */
	public void dismiss()
	{
		SoundEffect.play("tap");
    	super.dismiss();

    	// The home activity's reference is cleared after the overlay is removed, and the home
    	// screen is refreshed to pick up any setting that changed.
    	HomeActivity.instance().settingDialogView = null;

    	HomeActivity.instance().refresh();

    	GameActivity gameActivity = GameActivity.instance();
		if (gameActivity != null) {
			// The stored controlType is used as an index into ControlType.values(), so it must
			// hold a valid ordinal.
			int controlType = GameContext.instance().userInfo.userData.controlType;
			gameActivity.changeControlType(GuideLine.ControlType.values()[controlType]);
		}
		
		// Reopen the pause dialog when the settings were opened from it
		if (fromPause) {
			// gameActivity is used here without a null check, so fromPause should be set only
			// while a game activity exists.
			gameActivity.gamePauseDialogView = new GamePauseDialogView(gameActivity);
			gameActivity.showingGamePauseDialogView = true;
			gameActivity.gamePauseDialogView.show();
		}
	}
	
	/**
	 * One checkbox drives both the music setting and the sound-effect setting; MusicController
	 * then syncs playback with the new values.
	 */
	public void changeEffectsState(View v)
	{
		boolean on = ((CheckBox) v).isChecked();
		ClientApi.instance().changeMusicSetting(on);
		ClientApi.instance().changeSoundEffectSetting(on);

		MusicController.instance().syncMusicSettings();
	}
	
	
	public void changeNotifyBonusState(View v)
	{
		boolean on = ((CheckBox) v).isChecked();
		// The UserInfo field to change is named by the string key, and the new value goes with it.
		ClientApi.instance().setUserData(on, "pushNotificationEnabled");
	}

	public void changeColorBlindState(View v)
	{
		boolean on = ((CheckBox) v).isChecked();
		ClientApi.instance().setUserData(on, "colorBlindModeEnabled");
		// Bubble textures are invalidated only in a running game that has a loaded level.
		if (GameActivity.instance() != null && GameActivity.instance().levelModel != null)
		{
			// Invalidate the bubble textures
			GameActivity.instance().levelModel.dirtyBubbleTextures();
		}
	}
	
	public void resetButton()
	{
		// Resets the user, clears the offline cache, then closes through dismiss with its usual
		// home and game updates.
		StormApi.instance().resetUser(null);
		deleteOfflineCache();
		this.dismiss();
	}
	
	public void deleteOfflineCache()
	{
		GameContextOfflineCacheManager.instance().clear();
	}
	
	public void createCorruptedCache()
	{
	}
	
	public void refreshArt()
	{
		dismiss();
	}
	
	public void facebookLogin(Object sender)
	{
	}
	
	public void facebookLogout(Object sender)
	{
	}
	
	protected void facebookLoginStateChanged() 
	{
	}
	
	/**
	 * A new control type is written only when the pressed option differs from the stored one;
	 * pressing the selected option changes nothing, but the backgrounds are still repainted.
	 */
	public void changeInputMethod(Button button) {
		if (button == inputOption1 && GameContext.instance().userInfo.userData.controlType != GuideLine.ControlType.ControlTypeTouchAndRelease.ordinal()) {
			ClientApi.instance().setUserData(GuideLine.ControlType.ControlTypeTouchAndRelease.ordinal(), "controlType");
			inputOption1.setSelected(true);
			inputOption2.setSelected(false);
		}
		else if (button == inputOption2 && GameContext.instance().userInfo.userData.controlType != 2) {
			ClientApi.instance().setUserData(GuideLine.ControlType.ControlTypeTouchAndPressButton.ordinal(), "controlType");
			inputOption1.setSelected(false);
			inputOption2.setSelected(true);
		}
		
		updateInputOptions();
	}
	
	private void updateInputOptions() {
		// Each button shows its "down" drawable while selected and its "up" drawable otherwise.
		inputOption1.setBackgroundResource(inputOption1.isSelected() ? R.drawable.btn_tap_to_shoot_down : R.drawable.btn_tap_to_shoot_up);
		inputOption2.setBackgroundResource(inputOption2.isSelected() ? R.drawable.btn_aim_and_shoot_down : R.drawable.btn_aim_and_shoot_up);
	}
	
	public void showHelpDialog() {
		HelpDialogView dialog = new HelpDialogView(this.context);
		dialog.show();
	}
	
	
	///////////
	// Dev
	///////////
	protected void reset()
	{
		// Unlike resetButton, this also wipes every stored preference and asks the app to exit
		// before the dialog closes.
		StormApi.instance().resetUser(null);
		
		// Clear stored preferences and the offline cache before exiting
		AppBase.preferences().edit().clear().commit();
		GameContextOfflineCacheManager.instance().clear();
		
		RootAppBase.instance().exit();
		this.dismiss();
	}
}
