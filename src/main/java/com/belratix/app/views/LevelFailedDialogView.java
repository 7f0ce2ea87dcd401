/*
 * Builds the dialog shown after a level is lost and handles its back and replay buttons. A static
 * factory inflates the layout, binds the child views, then fills stars, failure reason, score,
 * high score and a single reward from a StormHashMap. Back goes to the lobby; replay restarts the
 * level or opens an out-of-energy overlay with this dialog as delegate, and dialogDidClose retries
 * the restart when that overlay closes. Unlike the completed dialog, all three stars are set at
 * once with no animation and there is no next-level path.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.drive.ScreenMetrics;

public class LevelFailedDialogView extends DialogView implements DialogView.Delegate {
   private ImageView imageStar1;
   private ImageView imageStar2;
   private ImageView imageStar3;
   private ImageView rewardImageView;

   private Button replayButton;
   private View backButton;

   private TextView highScoreLabel;
   private TextView headerLabel;
   private TextView scoreLabel;
   private TextView failureReasonLabel;
   private TextView rewardLabel;

   private View rewardsView;

   private Context context;

   protected LevelFailedDialogView(Context c) {
      super(c);

      this.context = c;

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Attaching the inflated layout to this view makes its ids reachable from initialize, which
      // therefore has to run after this line.
      inflater.inflate(getLayout(), this, true);

      this.initialize();
      ScreenMetrics.adjustViewGroup(this);
   }

   public int getLayout() {
      return R.layout.level_failed_dialog_view;
   }

   /**
    * Also called again from initWithDictionary; each run finds the same views and replaces the
    * click listeners, so the outcome is unchanged.
    */
   protected void initialize() {
      imageStar1 = (ImageView) findViewById(R.id.image_star1);
      imageStar2 = (ImageView) findViewById(R.id.image_star2);
      imageStar3 = (ImageView) findViewById(R.id.image_star3);
      headerLabel = (TextView) findViewById(R.id.header_label);
      rewardLabel = (TextView) findViewById(R.id.reward_label);
      failureReasonLabel = (TextView) findViewById(R.id.failure_reason_label);
      replayButton = (Button) findViewById(R.id.replay_button);
      ViewUtil.addTouchFeedback(replayButton);
      scoreLabel = (TextView) findViewById(R.id.score_label);
      highScoreLabel = (TextView) findViewById(R.id.high_score_label);
      rewardImageView = (ImageView) findViewById(R.id.reward_image_view);

      backButton = (View) findViewById(R.id.back_button);
      backButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            backPressed();
         }
      });

      rewardsView = (View) findViewById(R.id.rewards_view);

      replayButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            replayPressed();
         }
      });

   }

   /**
    * Use this rather than the constructor alone, which leaves the labels and stars at their layout
    * defaults.
    */
   public static LevelFailedDialogView viewWithDictionary(StormHashMap data, Context context) {
      LevelFailedDialogView dialog = new LevelFailedDialogView(context);
      dialog.initWithDictionary(data);

      return dialog;
   }

   private void initWithDictionary(StormHashMap data) {
      this.initialize();

      int numStars = data.getInt("numStars");
      int rewardCoins = data.getInt("rewardCoins");
      int rewardGems = data.getInt("rewardGems");
      String failureReason = data.getString("failureReason");
      int score = data.getInt("score");
      int highScore = data.getInt("highScore");
      @SuppressWarnings("unused")
      int energyReward = data.getInt("energyReward");

      String levelName = data.getString("levelName");

      ImageView[] stars = new ImageView[] { imageStar1, imageStar2, imageStar3 };
      // The first numStars stars are filled and the rest emptied, e.g. 1 gives filled, empty,
      // empty; above 3 both loops are skipped and the layout images remain.
      if (numStars <= 3) {
         for (int i = 0; i < numStars; i++) {
            stars[i].setImageResource(ResourceHelper.getDrawable("star_results_fill"));
         }
         for (int i = numStars; i < 3; i++) {
            stars[i].setImageResource(ResourceHelper.getDrawable("star_results_empty"));
         }
      }

      failureReasonLabel.setText(failureReason);
      headerLabel.setText("Level " + levelName + "\n Failed");
      scoreLabel.setText(StringUtil.stringWithAmount(score));
      // findViewById returns null when the id is absent from the inflated layout, and this is the
      // only view guarded against that.
      if (highScoreLabel != null) {
         highScoreLabel.setText(StringUtil.stringWithAmount(highScore));
      }

      // Only one reward is shown and gems take priority: rewardGems 1 with rewardCoins 30 shows
      // the gem icon and 1.
      if (rewardGems > 0) {
         rewardImageView.setImageResource(ResourceHelper.getDrawable("icon_gem_small"));
         rewardLabel.setText(StringUtil.stringWithAmount(rewardGems));
      }
      else {
         rewardImageView.setImageResource(ResourceHelper.getDrawable("icon_coin_small"));
         rewardLabel.setText(StringUtil.stringWithAmount(rewardCoins));
      }

   }

   public void backPressed() {
      GameController.instance().goToLobby();
      dismiss();
   }

   /**
    * Callback from the out-of-energy overlay; if energy is still below levelEnergyCost nothing
    * happens and this dialog stays open.
    */
   public void dialogDidClose(View sender) {
      if (GameContext.instance().userInfo.userData.energy() >= GameContext.instance().appConstants.levelEnergyCost) {
         GameActivity.instance().restart();
         this.dismiss();
      }
   }

   protected void replayPressed() {
      if (GameContext.instance().userInfo.userData.energy() < GameContext.instance().appConstants.levelEnergyCost) {
         OutOfEnergyDialogView ooedv = OutOfEnergyDialogView.dialog(getContext());
         ooedv.setDelegate(this);
         ViewUtil.showOverlay(ooedv);
      }
      else {
         GameActivity ga = CallCenter.getGameActivity();

         LevelDescriptor ld = ga.levelModel.levelDescriptor;
         // Passes true only when the level has a non-empty pre-game power-up list, false when it
         // is null or empty.
         if (ld.preGamePowerUps != null && ld.preGamePowerUps.size() != 0) {
            ga.restart(true);
         }
         else {
            ga.restart(false);
         }
         this.dismiss();
      }
   }

}
