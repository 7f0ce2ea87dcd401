/*
 * Builds one row of the quest list and shows it in one of five layouts: completed, completed
 * plain, cross-promo, regular, or regular plain. A row counts as plain when its quest has no gem
 * and no cash reward. Each layout sits behind a ViewStub that is inflated only the first time it
 * is needed, and its child views are then looked up and cached in fields. setQuest hides every
 * layout inflated so far and then runs the setup method for the chosen one, so a reused row shows
 * only one layout at a time. The buttons call back into the owning dialog, dismissing it before
 * they act.
 */
package com.belratix.app.views;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.casual.models.Quest;
import com.belratix.casual.models.QuestManager;
import com.belratix.casual.models.QuestTask;
import com.belratix.casual.util.DialogManager;
import com.belratix.casual.util.ImageUtilExtensions;
import com.belratix.casual.views.QuestXpromoDialogView;
import com.belratix.dolphin.drive.ScreenMetrics;

public class QuestListRowView extends RelativeLayout {
  private              Quest           quest;
  /**
   * Owning dialog. The button handlers need it set, which createRow does before setQuest.
   */
  private              QuestListDialogView dialog;

  // Regular quest view
  private              View            regularQuestView;
  private              TextView        regularQuestName;
  private              S8ImageView     regularQuestIcon;
  private              ImageView       regularProgressIcon;
  private              View            regularRewardView;
  private              ImageView       regularRewardIcon;
  private              TextView        regularRewardAmount;
  private              View            regularQuestButton;
  private              ImageView       progressContainer;
  private              TextView        progressLabel;
  private              ViewStub        regularQuestViewStub;

  // Plain Regular quest view
  private              View            regularPlainQuestView;
  private              TextView        regularPlainQuestName;
  private              TextView        regularPlainLongQuestName;
  private              S8ImageView     regularPlainQuestIcon;
  private              View            regularPlainQuestButton;
  private              ImageView       regularPlainProgressIcon;
  private              ImageView       progressPlainContainer;
  private              TextView        progressPlainLabel;
  private              ViewStub        regularPlainQuestViewStub;

  // Completed quest view
  private              View            completedQuestView;
  private              TextView        completedQuestName;
  private              S8ImageView     completedQuestIcon;
  private              View            completedRewardView;
  private              ImageView       completedRewardIcon;
  private              TextView        completedRewardAmount;
  private              ViewStub        completedQuestViewStub;

  // Plain Completed quest view
  private              View            completedPlainQuestView;
  private              TextView        completedPlainQuestName;
  private              S8ImageView     completedPlainQuestIcon;
  private              ViewStub        completedPlainQuestViewStub;

  // Promo quest views
  private             View             crossPromoQuestView;
  private             TextView         crossPromoQuestName;
  private             S8ImageView      crossPromoQuestIcon;
  private             View             crossPromoQuestButton;
  private             ViewStub         crossPromoQuestViewStub;
  private             View             crossPromoRewardView;
  private             ImageView        crossPromoRewardIcon;
  private             TextView         crossPromoRewardAmount;

  /**
   * Width template for progress text. Any "progress / target" string longer than its 7 characters
   * is shown as a percentage instead.
   */
  private              final String    sampleString = "XX / YY";

  private QuestListRowView(Context context) {
    super(context);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(getLayout(), this, true); 
  }

  private int getLayout() {
    return R.layout.quest_list_row_view;
  }

  /**
   * Only the stubs are looked up here; their inner views do not exist until each stub is inflated.
   */
  private void initialize() {
    regularQuestViewStub = (ViewStub)findViewById(R.id.regular_quest_view_stub);
    regularPlainQuestViewStub = (ViewStub)findViewById(R.id.regular_plain_quest_view_stub);
    completedQuestViewStub = (ViewStub)findViewById(R.id.completed_quest_view_stub);
    completedPlainQuestViewStub = (ViewStub)findViewById(R.id.completed_plain_quest_view_stub);
    crossPromoQuestViewStub = (ViewStub)findViewById(R.id.cross_promo_quest_view_stub);
  }

  public static QuestListRowView createRow(Context context, Quest quest, QuestListDialogView dialog) {
    QuestListRowView row = new QuestListRowView(context);
    row.initialize();
    // Adjusted before any stub is inflated, so each inflated layout is adjusted separately in its
    // setup method.
    ScreenMetrics.adjustViewGroup(row);
    row.dialog = dialog;
    row.setQuest(quest);
    return row;
  }

  public void setDialog(QuestListDialogView _dialog) {
    dialog = _dialog;
  }

  public void setQuest(Quest _quest) {
    // Setting the same quest again does nothing, and so does null; the row keeps its current
    // contents.
    if (quest == _quest || _quest == null) {
      return;
    }

    // A null entry means that layout has never been inflated, so there is nothing to hide.
    View[] inflatedViews = { regularQuestView, regularPlainQuestView, completedQuestView, completedPlainQuestView, crossPromoQuestView };

    for (int i = 0; i < inflatedViews.length; i++) {
      if (inflatedViews[i] != null) {
        inflatedViews[i].setVisibility(INVISIBLE);
      }
    }

    quest = _quest;

    // Plain means neither gems nor cash are awarded. For example, rewardFavorPoints 0 and
    // rewardCash 0 gives true.
    boolean isPlain = quest.rewardFavorPoints > 0 || quest.rewardCash > 0 ? false : true;

    // Completion is checked first, so a completed cross-promo quest uses a completed layout with
    // the fixed cross-promo icon rather than the cross-promo layout.
    if (quest.isCompleted()) {
      if (isPlain) {
        setupCompletedPlainView();
      } else {
        setupCompletedView();
      }
    } else if (quest.isCrossPromoQuest()) {
      setupCrossPromoView();
    } else {
      if (isPlain) {
        setupRegularPlainView();
      } else {
        setupRegularView();
      }
    }

  }
  
  public void setupCompletedView() {
    if (completedQuestView == null) {
      // Inflate the layout
      completedQuestView = completedQuestViewStub.inflate();
      ScreenMetrics.adjustViewGroup(completedQuestView);

      completedQuestName = (TextView)findViewById(R.id.completed_quest_name);
      completedQuestIcon = (S8ImageView)findViewById(R.id.completed_quest_icon);
      completedRewardView = findViewById(R.id.completed_reward_view);
      completedRewardIcon = (ImageView)findViewById(R.id.completed_reward_icon);
      completedRewardAmount = (TextView)findViewById(R.id.completed_reward_amount);
    }

    completedQuestView.setVisibility(VISIBLE);

    setText(completedQuestName, quest.title);

    // Cross-promo quests use a fixed icon file; all others use the quest's own icon name.
    completedQuestIcon.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(quest.isCrossPromoQuest() ? "quest_icon_xpromo_beebur.png" : quest.icon));
    // Gems take precedence: a quest with both gem and cash rewards shows only the gem amount.
    if (quest.rewardFavorPoints > 0) {
      completedRewardView.setVisibility(VISIBLE);
      completedRewardIcon.setImageResource(R.drawable.icon_gem_medium);
      completedRewardAmount.setText("+" + StringUtil.stringWithAmount(quest.rewardFavorPoints));
    } else if (quest.rewardCash > 0) {
      completedRewardView.setVisibility(VISIBLE);
      completedRewardIcon.setImageResource(R.drawable.icon_coin_medium);
      completedRewardAmount.setText("+" + StringUtil.stringWithAmount(quest.rewardCash));
    } else {
      completedRewardView.setVisibility(INVISIBLE);
    }
  }

  public void setupCompletedPlainView() {
    if (completedPlainQuestView == null) {
      // Inflate the layout 
      completedPlainQuestView = completedPlainQuestViewStub.inflate();
      ScreenMetrics.adjustViewGroup(completedPlainQuestView);
      completedPlainQuestViewStub.setVisibility(VISIBLE);

      completedPlainQuestName = (TextView)findViewById(R.id.completed_plain_quest_name);
      completedPlainQuestIcon = (S8ImageView)findViewById(R.id.completed_plain_quest_icon);

    }
   
    completedPlainQuestView.setVisibility(VISIBLE);

    setText(completedPlainQuestName, quest.title);
    completedPlainQuestIcon.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(quest.isCrossPromoQuest() ? "quest_icon_xpromo_beebur.png" : quest.icon));
  }

  public void setupCrossPromoView() {
    if (crossPromoQuestView == null) {
      // Inflate the layout
      crossPromoQuestView = crossPromoQuestViewStub.inflate();
      ScreenMetrics.adjustViewGroup(crossPromoQuestView);
      crossPromoQuestViewStub.setVisibility(VISIBLE);

      crossPromoQuestName = (TextView)findViewById(R.id.cross_promo_quest_name);
      crossPromoQuestIcon = (S8ImageView)findViewById(R.id.cross_promo_quest_icon);
      crossPromoQuestButton = findViewById(R.id.cross_promo_quest_button);

      crossPromoQuestButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          crossPromoQuestButtonTapped(v);
        }
      });
    }

    crossPromoQuestView.setVisibility(VISIBLE);
    // Unlike the other cached views, the reward views are looked up again on every call.
    crossPromoRewardView = findViewById(R.id.cross_promo_reward_view);
    crossPromoRewardIcon = (ImageView)findViewById(R.id.cross_promo_reward_icon);
    crossPromoRewardAmount = (TextView)findViewById(R.id.cross_promo_reward_amount);

    if (quest.rewardFavorPoints > 0) {
      crossPromoRewardView.setVisibility(VISIBLE);
      crossPromoRewardIcon.setImageResource(R.drawable.icon_gem_medium);
      crossPromoRewardAmount.setText("+" + StringUtil.stringWithAmount(quest.rewardFavorPoints));
    } else if (quest.rewardCash > 0) {
      crossPromoRewardView.setVisibility(VISIBLE);
      crossPromoRewardIcon.setImageResource(R.drawable.icon_coin_medium);
      crossPromoRewardAmount.setText("+" + StringUtil.stringWithAmount(quest.rewardCash));
    } else {
      crossPromoRewardView.setVisibility(INVISIBLE);
    }

    setText(crossPromoQuestName, quest.title);
    // This layout always uses the fixed cross-promo icon, whatever the quest's own icon is.
    crossPromoQuestIcon.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName("quest_icon_xpromo_beebur.png"));

    // The task at index 1 decides whether the button is shown: it needs both a task and an action.
    QuestTask task = quest.taskAtIndex(1);
    crossPromoQuestButton.setVisibility(task != null && task.action != null ? VISIBLE : INVISIBLE);
  }

  public void setupRegularView() {
    if (regularQuestView == null) {
      // Inflate the layout
      regularQuestView = regularQuestViewStub.inflate();
      ScreenMetrics.adjustViewGroup(regularQuestView);

      regularQuestName = (TextView)findViewById(R.id.regular_quest_name);
      regularQuestIcon = (S8ImageView)findViewById(R.id.regular_quest_icon);
      regularProgressIcon = (ImageView)findViewById(R.id.regular_progress_icon);
      regularRewardView = findViewById(R.id.regular_reward_view);
      regularRewardIcon = (ImageView)findViewById(R.id.regular_reward_icon);
      regularRewardAmount = (TextView)findViewById(R.id.regular_reward_amount);
      regularQuestButton = findViewById(R.id.regular_quest_button);

      regularQuestButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          regularQuestButtonTapped(v);
        }
      });

      progressContainer = (ImageView)findViewById(R.id.progress_container);
      progressLabel = (TextView)findViewById(R.id.progress_label);

    }

    // Show the regular quest view
    regularQuestView.setVisibility(VISIBLE);

    setText(regularQuestName, quest.title);

    regularQuestIcon.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(quest.icon));

    if (quest.rewardFavorPoints > 0) {
      regularRewardView.setVisibility(VISIBLE);
      regularRewardIcon.setImageResource(R.drawable.icon_gem_medium);
      regularRewardAmount.setText("+" + StringUtil.stringWithAmount(quest.rewardFavorPoints));
    } else if (quest.rewardCash > 0) {
      regularRewardView.setVisibility(VISIBLE);
      regularRewardIcon.setImageResource(R.drawable.icon_coin_medium);
      regularRewardAmount.setText("+" + StringUtil.stringWithAmount(quest.rewardCash));
    } else {
      regularRewardView.setVisibility(INVISIBLE);
    }

    QuestTask task = quest.taskAtIndex(1);

    // GONE, unlike INVISIBLE, frees the button's space in the layout when there is no action.
    regularQuestButton.setVisibility(task != null && task.action != null ? VISIBLE : GONE);

    // The target is at least 1, so the percentage below never divides by zero. Progress is capped
    // at the target, so the text never shows more than the target.
    int target = task != null ? Math.max(task.displayTarget(), 1) : 1;
    int progress = task != null ? Math.min(task.displayProgress(), target) : 0;
    // With no task, or zero progress, the progress container, label and stamp all stay hidden.
    boolean showProgress = progress > 0;

    // Reset first, since a reused row may still show the stamp from a previous quest.
    regularProgressIcon.setVisibility(INVISIBLE);

    progressContainer.setVisibility(showProgress ? VISIBLE : INVISIBLE);
    progressLabel.setVisibility(showProgress ? VISIBLE : INVISIBLE);

    if (showProgress) {
      String progressString = String.format("%d / %d", progress, target);
      // If it's too long to fit in, try just displaying the percent.
      if (progressString.length() > sampleString.length()) {
        double percent = (100.0 * progress) / target;
        // %2.0f pads to two characters, so 5 percent reads " 5%".
        progressString = String.format("%2.0f%%", percent);
      }
      setText(progressLabel, progressString);
    }

    if (showProgress) {
      showProgressStamp(regularProgressIcon);
    }
  }

  public void setupRegularPlainView() {
    if (regularPlainQuestView == null) {
      // Inflate the layout
      regularPlainQuestView = regularPlainQuestViewStub.inflate();
      ScreenMetrics.adjustViewGroup(regularPlainQuestView);
      regularPlainQuestViewStub.setVisibility(VISIBLE);

      regularPlainQuestName = (TextView)findViewById(R.id.regular_plain_quest_name);
      regularPlainLongQuestName = (TextView)findViewById(R.id.regular_plain_long_quest_name);
      regularPlainQuestIcon = (S8ImageView)findViewById(R.id.regular_plain_quest_icon);

      regularPlainProgressIcon = (ImageView)findViewById(R.id.regular_plain_progress_icon);

      regularPlainQuestButton = findViewById(R.id.regular_plain_quest_button);
      regularPlainQuestButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          regularQuestButtonTapped(v);
        }
      });

      progressPlainContainer = (ImageView)findViewById(R.id.progress_plain_container);
      progressPlainLabel = (TextView)findViewById(R.id.progress_plain_label);
    }

    // Show the regular quest view
    regularPlainQuestView.setVisibility(VISIBLE);
    regularPlainQuestIcon.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(quest.icon));

    // Determine which text field to use
    QuestTask task = quest.taskAtIndex(1);
    // With an action the button takes space and the short name field is used; without one, the
    // long name field is used in its place.
    if (task != null && task.action != null) {
      regularPlainQuestButton.setVisibility(VISIBLE);

      setText(regularPlainQuestName, quest.title);
      regularPlainQuestName.setVisibility(VISIBLE);
      regularPlainLongQuestName.setVisibility(INVISIBLE);
    } else {
      regularPlainQuestButton.setVisibility(INVISIBLE);

      setText(regularPlainLongQuestName, quest.title);
      regularPlainLongQuestName.setVisibility(VISIBLE);
      regularPlainQuestName.setVisibility(INVISIBLE);
    }

    // Same target and progress rules as setupRegularView.
    int target = task != null ? Math.max(task.displayTarget(), 1) : 1;
    int progress = task != null ? Math.min(task.displayProgress(), target) : 0;
    boolean showProgress = progress > 0;

    regularPlainProgressIcon.setVisibility(INVISIBLE);

    progressPlainContainer.setVisibility(showProgress ? VISIBLE : INVISIBLE);
    progressPlainLabel.setVisibility(showProgress ? VISIBLE : INVISIBLE);

    if (showProgress) {
      String progressString = String.format("%d / %d", progress, target);
      if (progressString.length() > sampleString.length()) {
        double percent = (100.0 * progress) / target;
        progressString = String.format("%2.0f%%", percent);
      }
      setText(progressPlainLabel, progressString);
    }

    if (showProgress) {
      showProgressStamp(regularPlainProgressIcon);
    }
  }

  public void showProgressStamp(final View view) {
    view.setVisibility(VISIBLE);
      
    // show progress stamp for 3s before fading it out
    Runnable r = new Runnable() {
      public void run() {
        fadeOutProgressStamp(view);
      }
    };
    
    // The Handler is bound to the calling thread's looper, so the fade runs on that thread 3000 ms
    // later.
    Handler h = new Handler();
    h.postDelayed(r, 3000); // run runnable after 3s
  }

  public void fadeOutProgressStamp(final View view) {
    view.setVisibility(INVISIBLE);

  }

	void regularQuestButtonTapped(Object sender) {
    // The context is read before dismissing, so the action can still be started with it
    // afterwards.
    QuestTask task = quest.taskAtIndex(1);

    Context context = dialog.getContext();
    dialog.dismiss();

    if (task != null && task.action != null) {
      DialogManager.instance().handleAction(context, task.action);
    }
  }

	void crossPromoQuestButtonTapped(Object sender) {
    // The quest is started before its promo dialog is built, and that dialog uses the list
    // dialog's context.
    dialog.dismiss();
    QuestManager.instance().startQuest(quest, true);
    QuestXpromoDialogView xpromoDialog = QuestXpromoDialogView.dialog(dialog.getContext(), quest);
    xpromoDialog.show();
  }

  // display the text for a given text field, scaling the text if it is too long to fit in.
  public void setText(final TextView v, final String text) {
    v.setText(text);
    // Sizes are handled in density-independent units. For example, a 42 px font at density 2
    // starts at 21.
    float density = getResources().getDisplayMetrics().density;
    float v_width = v.getLayoutParams().width;

    Paint textPaint = new Paint();
    int textSize = (int)(v.getTextSize() / density);

    // Shifts the text up by one density unit, converted to pixels.
    v.setPadding(0, (int)(-1 * getResources().getDisplayMetrics().density), 0, 0);
    
    // Calculate the amount of pixels the text would take up at the current size.
    // Reduce the size if neccessary
    do {
      textPaint.setTextSize(textSize);
      // The measured width in units is scaled back to pixels to compare with the layout width.
      final float textWidth = density * textPaint.measureText(text);
      // Shrinks one unit at a time until the text fits or the size reaches 4. For example, at
      // density 2 with a 200 px width, text measuring 120 units (240 px) steps down in size.
      if ((textWidth <= v_width) || textSize <= 4) break;
      textSize--;
    } while (true);
    
    v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
  }
}
