/*
 * Builds the results dialog shown after a level is won and handles its three buttons. A static
 * factory inflates the layout, binds the child views, then fills them from a StormHashMap of
 * results. The level number and the unlocked-island list are kept in fields so the click handlers
 * can use them later. Replay either restarts the game or opens an out-of-energy overlay with this
 * dialog as its delegate, and dialogDidClose retries the restart when that overlay closes. Next
 * either opens an island unlock dialog or goes to the lobby and advances the level.
 */
package com.belratix.app.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.app.model.WorldMap;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.drive.ScreenMetrics;

import java.util.List;

public class LevelCompletedDialogView extends DialogView implements DialogView.Delegate {
   private ImageView imageStar1;
   private ImageView imageStar2;
   private ImageView imageStar3;
   private ImageView highScoreImageView;
   private ImageView rewardCashImageView;
   private ImageView rewardEnergyImageView;

   private ImageView replayButton;
   private ImageView nextButton;
   private View backButton;

   private TextView headerLabel;
   private TextView scoreLabel;
   private TextView highScoreLabel;
   private TextView rewardCashLabel;
   private TextView rewardEnergyLabel;

   private ViewStub starAnimViewStub;
   private ImageView starAnimView;

   /**
    * Set only in initWithDictionary, so the button handlers depend on the dialog having been built
    * through viewWithDictionary.
    */
   private Integer currentLevel;
   /**
    * Island numbers read from the data map; each element is later cast to Integer, and null or an
    * empty list sends Next straight to the next level.
    */
   private List<Object> unlockedThresholdIslands;
   private Context context;

   protected LevelCompletedDialogView(Context context) {
      super(context);

      this.context = context;

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Attaching to this view makes the layout's children its own, which the findViewById calls
      // in initialize rely on, so initialize must run after this line.
      inflater.inflate(getLayout(), this, true);

      this.initialize();
      ScreenMetrics.adjustViewGroup(this);

   }

   public int getLayout() {
      return R.layout.level_completed_dialog_view;
   }

   protected void initialize() {
      imageStar1 = (ImageView) findViewById(R.id.image_star1);
      imageStar2 = (ImageView) findViewById(R.id.image_star2);
      imageStar3 = (ImageView) findViewById(R.id.image_star3);
      highScoreImageView = (ImageView) findViewById(R.id.high_score_image_view);
      rewardCashImageView = (ImageView) findViewById(R.id.reward_cash_image_view);
      rewardEnergyImageView = (ImageView) findViewById(R.id.reward_energy_image_view);

      this.starAnimViewStub = (ViewStub) findViewById(R.id.star_anim_view_stub);

      // Alias for the anonymous listeners below, where a bare this would mean the listener itself.
      final LevelCompletedDialogView self = this;
      replayButton = (ImageView) findViewById(R.id.replay_button);
      ViewUtil.addTouchFeedback(replayButton);
      replayButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            self.replayPressed();
         }
      });

      nextButton = (ImageView) findViewById(R.id.next_button);
      ViewUtil.addTouchFeedback(nextButton);
      nextButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            self.nextLevelPressed();
         }
      });

      backButton = (View) findViewById(R.id.back_button);
      backButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            self.backPressed();
         }
      });

      headerLabel = (TextView) findViewById(R.id.header_label);
      scoreLabel = (TextView) findViewById(R.id.score_label);
      highScoreLabel = (TextView) findViewById(R.id.high_score_label);
      rewardCashLabel = (TextView) findViewById(R.id.reward_cash_label);
      rewardEnergyLabel = (TextView) findViewById(R.id.reward_energy_label);
   }

   /**
    * Use this rather than the constructor alone; without initWithDictionary the labels keep their
    * layout defaults and currentLevel stays null.
    */
   public static LevelCompletedDialogView viewWithDictionary(StormHashMap data, Context context) {
      LevelCompletedDialogView dialog = new LevelCompletedDialogView(context);
      dialog.initWithDictionary(data);

      return dialog;
   }

   private void initWithDictionary(StormHashMap data) {
      int numStars = data.getInt("numStars");
      int rewardCoins = data.getInt("rewardCoins");
      int rewardGems = data.getInt("rewardGems");
      final int level = data.getInt("level");
      int score = data.getInt("score");
      int highScore = data.getInt("highScore");
      int energyReward = data.getInt("energyReward");

      // Shown only on an exact match, e.g. score 1200 with highScore 1200; INVISIBLE rather than
      // GONE keeps its space in the layout.
      highScoreImageView.setVisibility((score == highScore) ? View.VISIBLE : View.INVISIBLE);

      String levelName = data.getString("levelName");
      currentLevel = level;

      headerLabel.setText("Level " + levelName + " Completed");
      scoreLabel.setText(StringUtil.stringWithAmount(score));
      highScoreLabel.setText(StringUtil.stringWithAmount(highScore));

      // Only one currency is shown and gems win: rewardGems 2 with rewardCoins 50 shows the gem
      // icon and 2.
      if (rewardGems > 0) {
         rewardCashImageView.setImageResource(R.drawable.icon_gem_small);
         rewardCashLabel.setText(StringUtil.stringWithAmount(rewardGems));
      }
      else {
         rewardCashImageView.setImageResource(R.drawable.icon_coin_small);
         rewardCashLabel.setText(StringUtil.stringWithAmount(rewardCoins));
      }

      if (energyReward > 0) {
         rewardEnergyLabel.setText(StringUtil.stringWithAmount(energyReward));
      }
      else {
         // GONE removes both views from the layout when the energy reward is zero or negative.
         rewardEnergyImageView.setVisibility(View.GONE);
         rewardEnergyLabel.setVisibility(View.GONE);
      }

      // Only used when three or more stars were earned; showAnimationWith adds 1 to pick its
      // sound, so 3 stars plays scaling_tone3.
      final int index = numStars - 1;

      ImageView[] stars = new ImageView[] { imageStar1, imageStar2, imageStar3 };
      // Fills at most the first two stars here, e.g. numStars 1 fills only star 1 and 0 fills
      // none; the third star is handled separately so it can be animated.
      for (int i = 0; i < Math.min(2, numStars); i++) {
         stars[i].setImageResource(R.drawable.star_results_fill);
      }

      if (numStars >= 3) {
         // High-end devices get the shine animation after a 500 ms delay; other devices get the
         // third star filled at once with no animation or sound.
         if (GameContext.instance().isHighEndDevice == 1) {
            Runnable r = new Runnable() {

               @Override
               public void run() {
                  showAnimationWith(index);
               }
            };

            new Handler().postDelayed(r, 500);
         }
         else {
            stars[2].setImageResource(R.drawable.star_results_fill);
         }
      }

      unlockedThresholdIslands = (List<Object>) data.get("unlockedThresholdIslands");
   }

   public void backPressed() {
      GameController.instance().goToLobby();
      this.dismiss();
   }

   /**
    * Callback from the out-of-energy overlay opened in replayPressed; energy is checked again, and
    * if it is still below levelEnergyCost nothing happens and this dialog stays open.
    */
   public void dialogDidClose(View sender) {
      if (GameContext.instance().userInfo.userData.energy() >= GameContext.instance().appConstants.levelEnergyCost) {
         GameActivity.instance().restart();
         this.dismiss();
      }
   }

   public void replayPressed() {
      if (GameContext.instance().userInfo.userData.energy() < GameContext.instance().appConstants.levelEnergyCost) {
         OutOfEnergyDialogView ooedv = OutOfEnergyDialogView.dialog(getContext());
         ooedv.setDelegate(this);
         ViewUtil.showOverlay(ooedv);
      }
      else {
         GameActivity ga = CallCenter.getGameActivity();

         LevelDescriptor ld = ga.levelModel.levelDescriptor;
         // The restart flag is true only when the level has a non-empty pre-game power-up list.
         if (ld.preGamePowerUps != null && ld.preGamePowerUps.size() != 0) {
            ga.restart(true);
         }
         else {
            ga.restart(false);
         }
         this.dismiss();
      }
   }

   public void nextLevelPressed() {
      if (unlockedThresholdIslands != null && unlockedThresholdIslands.size() > 0) {
         // get the next island..
         Island nextIsland = WorldMap.instance().nextIsland();

         if (nextIsland != null) {
            String nextIslandKey = Island.islandKey(nextIsland.islandNumber);
            // The first island that is not skipped opens its unlock dialog and returns, so at most
            // one unlock dialog is shown per press.
            for (Object o : unlockedThresholdIslands) {
               Integer unlockedIslandNumber = (Integer) o;
               // skip the next island once the max level for it has been reached
               if (Island.islandKey(unlockedIslandNumber).equals(nextIslandKey)
                     && HomeActivity.maxLevelReachedForIsland(currentLevel)) {
                  // E.g. with the list [3], the next island being 3 and the max level reached,
                  // island 3 is skipped and control falls through to the lobby path.
                  continue;
               }
               // show the unlocked island.
               UnlockIslandThresholdDialogView view = UnlockIslandThresholdDialogView.viewWithCurrentLevel(context, currentLevel,
                     unlockedIslandNumber);
               view.show();
               this.dismiss();
               return;
            }
         }
      }

      // Reached when nothing was unlocked, nextIsland was null, or every unlocked island was
      // skipped.
      GameController.instance().goToLobby();
      HomeActivity.gotoNextLevel(context, currentLevel);
      this.dismiss();
   }

   public void showAnimationWith(final int index) {
      // A ViewStub can be inflated only once, so this method must run at most once per dialog or
      // the second call throws.
      starAnimView = (ImageView) starAnimViewStub.inflate();

      AnimationDrawable frameAnimation = (AnimationDrawable) starAnimView.getBackground();
      if (frameAnimation != null) {
         // mutate keeps the animation state from being shared with other drawables loaded from the
         // same resource, and one-shot stops it after a single pass.
         frameAnimation.mutate();
         frameAnimation.setOneShot(true);
         frameAnimation.start();
      }

      SoundEffect.play("star_shine");
      // Builds the tone name from index + 1, e.g. index 2 gives scaling_tone3.
      SoundEffect.play(String.format("scaling_tone%d", index + 1));

      Runnable r = new Runnable() {

         @Override
         public void run() {
            // Hides the shine overlay and then shows the filled third star in its place.
            if (starAnimView != null) {
               starAnimView.setVisibility(View.GONE);
            }
            imageStar3.setImageResource(R.drawable.star_results_fill);
         }

      };

      // show the final star once the shine animation has played
      new Handler().postDelayed(r, 740);
   }
}
