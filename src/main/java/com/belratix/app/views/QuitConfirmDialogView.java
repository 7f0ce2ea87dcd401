/*
 * Shows a confirmation dialog for leaving the current level, either to quit or to replay it, along
 * with an energy cost. The view factory sets the replay flag and picks the message. The main
 * button then either restarts the level through the game activity or returns to the lobby, while
 * the back button only closes the dialog.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;

public class QuitConfirmDialogView extends DialogView {
  protected Button    mainButton;
  protected TextView  messageLabel;
  protected TextView  energyCostLabel;
  protected Button    backButton;
  private   boolean   replayPressed;

  public QuitConfirmDialogView(Context context, int energyCost) {
    super(context);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(getLayout(), this, true); 

    initialize();

    // Runs after initialize, which is where the label is looked up.
    energyCostLabel.setText(String.valueOf(energyCost));
    replayPressed = false;
  }

  public int getLayout() {
    return R.layout.quit_confirm_dialog_view;
  }

  public void initialize() {
    mainButton = (Button)findViewById(R.id.main_button);

    ViewUtil.addTouchFeedback(mainButton);
    mainButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        quitButtonPressed();
      }
    });

    messageLabel = (TextView)findViewById(R.id.message_label);
    messageLabel.setText(GameContext.instance().appStrings.getString("MESSAGE:QUIT_CONFIRM_MESSAGE"));

    energyCostLabel = (TextView)findViewById(R.id.energy_cost_label);
    backButton = (Button)findViewById(R.id.back_button);
    
    ViewUtil.addTouchFeedback(backButton);
    backButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismiss();
      }
    });
  }

  public static QuitConfirmDialogView view(Context context, boolean isReplay, int energyCost) {
    QuitConfirmDialogView view = new QuitConfirmDialogView(context, energyCost);
    // This flag decides both the message shown and what the main button does.
    view.replayPressed = isReplay;

    if (isReplay) {
      view.messageLabel.setText(GameContext.instance().appStrings.getString("MESSAGE:REPLAY_CONFIRM_MESSAGE"));
    } else {
      view.messageLabel.setText(GameContext.instance().appStrings.getString("MESSAGE:QUIT_CONFIRM_MESSAGE"));
    }
    return view;
  }

  protected void quitButtonPressed() {
    // The dialog closes before the restart or the lobby transition begins.
    super.dismiss();

    if (replayPressed) {
      GameActivity activity = CallCenter.getGameActivity();

      LevelDescriptor levelInfo = activity.levelModel.levelDescriptor;
      // The restart flag is true only when the level lists at least one pre-game power-up; a null
      // or empty list restarts with false.
      if(levelInfo.preGamePowerUps != null && levelInfo.preGamePowerUps.size() != 0) {
        activity.restart(true);
      } else {
        activity.restart(false);
      }
    } else {
      // Without a replay, confirming leaves the level for the lobby.
      GameController.instance().goToLobby();
    }
  }
}
