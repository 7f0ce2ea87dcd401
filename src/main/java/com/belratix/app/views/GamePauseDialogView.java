/*
 * Shows a pause overlay for a running level, with replay, settings, main menu, resume and close.
 * Resume and close only dismiss, and dismiss plays a tap sound and clears GameActivity's
 * showingGamePauseDialogView flag before the base dismissal. Replay and main menu both consult the
 * activity's energyGainOnExit. When it is zero they hand off to a QuitConfirmDialogView carrying
 * the level's energy cost; otherwise they restart directly or ask for an exit confirmation. When
 * replay lacks energy, this view becomes the delegate of an out-of-energy dialog and retries the
 * restart in dialogDidClose.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.drive.ScreenMetrics;

public class GamePauseDialogView extends DialogView implements DialogView.Delegate {
	private ImageView replayButton;
	private ImageView settingButton;
	private ImageView mainMenuButton;
	private ImageView resumeButton;
	private View closeButton;
	private Button finishLevelButton;
	private SettingDialogView settingDialogView;

	/**
	 * refresh runs after init so that the inflated children exist when it is called.
	 */
	public GamePauseDialogView(Context context) {
		super(context);
		this.init(context);
		refresh();
	}

	/**
	 * init inflates whatever this returns, so an override changes the layout used.
	 */
	public int getLayout() {
		return R.layout.game_pause_dialog_view;
	}

	protected void init(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(this.getLayout(), this, true);

		this.replayButton = (ImageView)findViewById(R.id.replay_button);
		ViewUtil.addTouchFeedback(this.replayButton);

		this.replayButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				replayPressed();
			}});

		this.mainMenuButton = (ImageView)findViewById(R.id.main_menu_button);
		ViewUtil.addTouchFeedback(this.mainMenuButton);
		this.mainMenuButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				backPressed();
			}});


		this.settingButton = (ImageView)findViewById(R.id.setting_button);
		ViewUtil.addTouchFeedback(this.settingButton);
		this.settingButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				settingPressed();
			}});

		this.resumeButton = (ImageView)findViewById(R.id.resume_button);
		ViewUtil.addTouchFeedback(this.resumeButton);
		this.resumeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}});


		this.closeButton = findViewById(R.id.close_button);
		this.closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}});

		// Hidden from the start, and init attaches no listener to it.
		this.finishLevelButton = (Button)findViewById(R.id.finish_level_button);
		this.finishLevelButton.setVisibility(INVISIBLE);
		ScreenMetrics.adjustViewGroup(this);
	}
	/**
	 * Drops the cached settings view and replay button, so a later settingPressed builds a new
	 * settings view.
	 */
	protected void dealloc() {
		this.settingDialogView = null;
		this.replayButton = null;
	}
	/**
	 * Each call builds a fresh instance and shows it through ViewUtil as an overlay.
	 */
	public static void showView(Context context) {
		GamePauseDialogView gamePauseDialogView = new GamePauseDialogView(context);
		ViewUtil.showOverlay(gamePauseDialogView);
	}

	@Override
	public void refresh() {
	}
	@Override
	public void dismiss() {
		SoundEffect.play("tap");
		GameActivity.instance().showingGamePauseDialogView = false;
		super.dismiss();
	}

	/**
	 * Dismisses first, then routes. With no energy gained on exit, a QuitConfirmDialogView is
	 * shown with the false flag and the level's energy cost. Otherwise a failure-style message
	 * dialog with the "goToLobby" string asks the player to confirm.
	 */
	public void backPressed() {
		this.dismiss();
		GameActivity ga = CallCenter.getGameActivity();
		if (ga.energyGainOnExit() == 0) {
			QuitConfirmDialogView qcdv = QuitConfirmDialogView.view(getContext(),false, ga.levelModel.levelDescriptor.energyCost);
			ViewUtil.showOverlay(qcdv);
		} else {
			MessageDialogView view = MessageDialogView.getViewWithFailureMessage(CallCenter.getGameActivity(), "Are you sure you want to exit this puzzle?", "goToLobby");
			view.show();
		}
	}

	/**
	 * Runs when the out-of-energy dialog opened by replayPressed closes. It restarts only if
	 * current energy now covers levelEnergyCost, without counting the exit gain; otherwise the
	 * pause dialog stays open.
	 */
	@Override
	public void dialogDidClose(View sender) {
		GameContext gcontext = GameContext.instance();
		if (gcontext.userInfo.userData.energy() >= gcontext.appConstants.levelEnergyCost) {
			CallCenter.getGameActivity().restart();
			this.dismiss();
		}
	}

	/**
	 * The energy check counts energy that leaving would give back. With 3 energy, a gain of 2 and
	 * a cost of 5, the sum 3 + 2 is not below 5, so the replay goes ahead. A zero gain shows the
	 * quit confirmation with the true flag instead of restarting at once.
	 */
	public void replayPressed() {
		// call restart energy check first
		GameActivity ga = CallCenter.getGameActivity();
		int energyGainOnExit = ga.energyGainOnExit();
		SoundEffect.play("tap");
		GameContext gcontext = GameContext.instance();

		if (gcontext.userInfo.userData.energy() + energyGainOnExit< gcontext.appConstants.levelEnergyCost) {
			OutOfEnergyDialogView dv = OutOfEnergyDialogView.dialog(CallCenter.getGameActivity());
			dv.setDelegate(this);
			dv.show();
		} else {
			this.dismiss();
			if (energyGainOnExit == 0) {
				QuitConfirmDialogView qcdv = QuitConfirmDialogView.view(getContext(),true, ga.levelModel.levelDescriptor.energyCost);
				ViewUtil.showOverlay(qcdv);
			} else {
				// restart
				LevelDescriptor ld = ga.levelModel.levelDescriptor;
				// restart gets true only when the descriptor lists pre-game power-ups; a null list
				// and an empty list both give false.
				if (ld.preGamePowerUps == null || ld.preGamePowerUps.size() == 0) {
					ga.restart(false);
				} else {
					ga.restart(true);
				}
			}
		}
	}

	public void buyGemsPressed() {
		GemStoreDialogView.showView(CallCenter.getGameActivity());
	}

	/**
	 * The settings view is built once, flagged fromPause and reused on later presses. It is shown
	 * before this dialog dismisses itself.
	 */
	public void settingPressed() {
		if (this.settingDialogView == null) {
			this.settingDialogView = new SettingDialogView(CallCenter.getGameActivity());
			this.settingDialogView.fromPause = true;
		}
		this.settingDialogView.show();
		this.dismiss();
	}

	public void finishLevelPressed() {
		this.dismiss();
		CallCenter.getGameActivity().levelModel.goalsRemaining = 0;
	}

}
