/*
 * Dialog that presents one quest: it inflates the quest alert layout by name, binds its labels and
 * icons, and fills them from a Quest. The two-argument constructor runs setup right after binding;
 * the one-argument form leaves the views empty until setupWithQuest is called. Closing the dialog
 * posts TUTORIAL_DIALOG_CLOSED_NOTIFICATION with both extra arguments null.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.casual.models.Quest;
import com.belratix.casual.util.ImageUtilExtensions;
import com.belratix.dolphin.drive.ScreenMetrics;

public class QuestAlertView extends DialogView {
	
	public static final String TUTORIAL_DIALOG_CLOSED_NOTIFICATION = "didReceiveTutorialDialogClosedNotification";

	public View view;
	public TextView questInfoLabel;
	public TextView questLongInfoLabel;;
	public S8ImageView questIcon;
	public ImageView questRewardIcon;
	public View questRewardView;
	public TextView questRewardLabel;
	
	public QuestAlertView(Context context) {
		super(context);
		init(context);
	}
	
	public QuestAlertView(Context context, Quest quest) {
		super(context);
		init(context);
		setupWithQuest(quest);
	}
	
	protected void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(ResourceHelper.getLayout("quest_alert_view"), this, true);

		this.questInfoLabel = (TextView) findViewById(R.id.quest_info_label);
		this.questRewardLabel = (TextView) findViewById(R.id.quest_reward_label);
		this.questLongInfoLabel = (TextView) findViewById(R.id.quest_long_info_label);
		this.questIcon = (S8ImageView) findViewById(R.id.quest_icon);
		this.questRewardIcon = (ImageView)findViewById(R.id.quest_reward_icon);
		this.questRewardView = findViewById(R.id.quest_reward_view);
		this.view = findViewById(R.id.view);
		
		// Runs after inflation so the whole inflated tree is passed through ScreenMetrics.
		ScreenMetrics.adjustViewGroup(this);

	}
	
	protected String iconUrlForQuest(Quest quest) {
		String icon = quest.icon;
	    // quest.icon is only used after this check, so a cross-promo quest may have a null icon;
	    // all cross-promo quests share one fixed thumbnail.
	    if (quest.isCrossPromoQuest()) {
	        return ImageUtilExtensions.questThumbnailImageUrlWithFileName("quest_icon_xpromo_beebur.png");
	    }
	    // Icons whose names begin with thumb, e.g. thumbSword.png, resolve as item thumbnails, and
	    // any other name as a quest thumbnail.
	    return (icon.startsWith("thumb")) ? ImageUtilExtensions.itemThumbnailImageUrlWithFileName(icon) : ImageUtilExtensions.questThumbnailImageUrlWithFileName(icon);
	}
	
	public void unhide() {
		// Makes the inner view bound as view visible; the dialog itself is not touched.
		this.view.setVisibility(View.VISIBLE);
	}
	
	public void setupWithQuest(Quest quest) {
		this.questIcon.setImageUrl(iconUrlForQuest(quest));
		this.questInfoLabel.setText(quest.title);
		// Both labels get the title; which one is visible depends on whether a reward is shown.
		this.questLongInfoLabel.setText(quest.title);
		
		// Coins win over gems: rewardCash 50 with rewardFavorPoints 5 shows 50 with the coin icon,
		// and the gem branch runs only when rewardCash is zero or below.
		if(quest.rewardCash > 0) {
			this.questRewardLabel.setText(String.valueOf(quest.rewardCash));
			this.questRewardIcon.setImageResource(R.drawable.icon_coin_xsmall);
			this.questRewardView.setVisibility(View.VISIBLE);
			this.questInfoLabel.setVisibility(View.VISIBLE);
			this.questLongInfoLabel.setVisibility(View.INVISIBLE);
		}
		else if(quest.rewardFavorPoints > 0) {
			this.questRewardLabel.setText(String.valueOf(quest.rewardFavorPoints));
			this.questRewardIcon.setImageResource(R.drawable.icon_gem_xsmall);
			this.questRewardView.setVisibility(View.VISIBLE);
			this.questInfoLabel.setVisibility(View.VISIBLE);
			this.questLongInfoLabel.setVisibility(View.INVISIBLE);
		}
		else {
			// With no reward, the reward row and short label are hidden and the long label takes
			// their place.
			this.questRewardView.setVisibility(View.INVISIBLE);
			this.questInfoLabel.setVisibility(View.INVISIBLE);
			this.questLongInfoLabel.setVisibility(View.VISIBLE);
		}
	}
	
	protected void dialogClosed() {
        NSNotificationCenter.defaultCenter().postNotification(TUTORIAL_DIALOG_CLOSED_NOTIFICATION, null, null);
    }
}
