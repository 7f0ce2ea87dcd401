/*
 * Announces that an island has been unlocked after a threshold, showing a localized message and
 * the island's thumbnail when one is known. Instances come only from viewWithCurrentLevel, since
 * the constructor is private and inflation happens in initWithCurrentLevel. Both buttons end in
 * dismiss, which returns to the lobby and moves on from the stored level. Before that, the play
 * button queues the unlocked island on the home screen when the world map has it.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.WorldMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;

public class UnlockIslandThresholdDialogView extends DialogView
{
	private Context context;
	private S8ImageView imageView;
	private TextView descriptionLabel;
	private Integer currentLevel;
	private Integer unlockedIslandNumber;
	
	/**
	 * Does not inflate anything; the factory must call initWithCurrentLevel before the dialog is
	 * used.
	 */
	private UnlockIslandThresholdDialogView(Context ctx)
	{
		super(ctx);
		context = ctx;
	}

	public int getLayout()
	{
		return R.layout.unlock_island_threshold_dialog_view;
	}

	/**
	 * Inflates the layout and stores both numbers; dismiss and mainButtonClicked later read them.
	 */
	private void initWithCurrentLevel(int currentLevel, int unlockedIslandNumber) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);
		
		this.descriptionLabel = (TextView)findViewById(R.id.description_label);
		this.imageView = (S8ImageView)findViewById(R.id.dialog_image_view);
		this.currentLevel = currentLevel;
		this.unlockedIslandNumber = unlockedIslandNumber;
		
		this.descriptionLabel.setText(GameContext.instance().appStrings.getString("UNLOCKED_THRESHOLD_ISLAND"));
		// The image stays hidden unless the island data, its iconView and a thumbnailPath are all
		// present.
		this.imageView.setVisibility(INVISIBLE);
		
		View playButton = this.findViewById(R.id.play_button);
		ViewUtil.addTouchFeedback(playButton);
		if (playButton != null)
		{
			playButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					mainButtonClicked();
				}
			});
		}
		
		View dismissButton = this.findViewById(R.id.dismiss_button);
		ViewUtil.addTouchFeedback(dismissButton);
		if (dismissButton != null)
		{
			dismissButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					dismiss();
				}
				
			});
		}
		
		// The island data is looked up by a key built from the island number and cast to
		// IslandData; a missing entry leaves the image hidden.
		IslandData island = (IslandData) GameContext.instance().islands.get(Island.islandKey(unlockedIslandNumber));
		
		if (island != null) {
			if (island.iconView != null) {
				String thumbnailPath = island.iconView.getString("thumbnailPath");
				if (thumbnailPath != null) {
					this.imageView.setImageUrl(thumbnailPath);
					this.imageView.setVisibility(VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Every close, whether from the play or the dismiss button, goes back to the map and continues
	 * to the level after currentLevel.
	 */
	public void dismiss() {
		// currentLevel is unboxed here, so dismiss relies on initWithCurrentLevel having run.
		GameController.instance().goToLobby();
		HomeActivity.gotoNextLevel(this.context, currentLevel);
		super.dismiss();
	}
	
	public void mainButtonClicked()
	{
		// Linear search over the world map's islands; the first island whose number matches the
		// unlocked one is taken.
		Island unlockedIsland = null;
		for (Island island : WorldMap.instance().islands) {
			if (island.islandNumber == this.unlockedIslandNumber) {
				unlockedIsland = island;
				break;
			}
		}
		
		// If no island on the world map has the unlocked number, only the dismiss path runs. The
		// island is gone to once the map shows again, with its lock state refreshed.
		if (unlockedIsland != null) {
			HomeActivity.instance().queueNextIsland(unlockedIsland);
		}
		
		// dismiss still queues the next level, which the queued island takes precedence over.
		this.dismiss();
	}

	/**
	 * Builds and initializes the dialog in one step but does not show it; showing is left to the
	 * caller.
	 */
	public static UnlockIslandThresholdDialogView viewWithCurrentLevel(Context context, int currentLevel, int unlockedIslandNumber)
	{
		UnlockIslandThresholdDialogView dialog = new UnlockIslandThresholdDialogView(context);
		dialog.initWithCurrentLevel(currentLevel, unlockedIslandNumber);
		return dialog;
	}
}
