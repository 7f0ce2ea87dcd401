/*
 * Shows a dialog listing the player's quests as two lists, open quests and completed ones, each
 * filtered and sorted from the quest manager's sets. initialize builds both lists before it
 * attaches the list adapter, which is given this dialog. It then registers as a quest manager
 * observer, so each notification rebuilds the lists and refreshes the adapter. dismiss detaches
 * the adapter and removes the observer.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.Quest;
import com.belratix.casual.models.QuestManager;
import com.belratix.dolphin.drive.ScreenMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class QuestListDialogView extends DialogView implements QuestManager.NotificationObserver {
  private Context            context;
  /**
   * Non-hidden current quests. The same list object is kept and only its contents are replaced on
   * each rebuild.
   */
  public  List<Quest>        currentlyDisplayedQuests;
  /**
   * Completed quests that are neither hidden nor cross-promo quests, rebuilt in place the same
   * way.
   */
  public  List<Quest>        currentlyDisplayedCompletedQuests;
  private View               dismissButton;
  private ListView           listView;
  private QuestListAdapter   listAdapter;

  public QuestListDialogView(Context context) {
    super(context);
    this.context              = context;
    currentlyDisplayedQuests = new ArrayList<Quest>();
    currentlyDisplayedCompletedQuests    = new ArrayList<Quest>();
  }

  /**
   * initialize must run before show, because it inflates the layout and wires up the list.
   */
  public static void showView(Context context) {
    QuestListDialogView view = new QuestListDialogView(context);
    view.initialize();
    view.show();
  }

  public static int getLayout() {
    return R.layout.quest_list_dialog_view;
  }

  private void initialize() {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(getLayout(), this, true); 

    listView        = (ListView)findViewById(R.id.quest_list);
    dismissButton   = findViewById(R.id.dismiss_button);

    ViewUtil.addTouchFeedback(dismissButton);
    dismissButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismiss();
      }
    });

    // Quest list.
    QuestManager qm = QuestManager.instance();
    // Tasks are refreshed before the lists are built, so the filters below see up-to-date quest
    // state.
    qm.refreshTasks();
    updateCurrentlyDisplayedQuests();
    updateCurrentlyDisplayedCompletedQuests();
    if (listView != null) {
      listAdapter = new QuestListAdapter(context, this);
      listView.setAdapter(listAdapter);
    }

    refresh();
    // Registered after the first refresh; dismiss is where this registration is removed again.
    qm.addObserver(this);

    ScreenMetrics.adjustViewGroup(this);
  }

  @Override
  public void refresh() {
    listAdapter.notifyDataSetChanged();
  }

  @Override
  public void dismiss() {
    // Remove the instance of the adapter
    if (listAdapter != null) {
      listAdapter = null;
    }

    // Unhook the adapter, clear the listview from memory
    if (listView != null) {
      // Clearing the adapter detaches the list from the rows it was showing before the view
      // reference is dropped.
      listView.setAdapter(null);
      listView = null;
    }

    // Stop observing the quest manager
    QuestManager.instance().removeObserver(this);
    
    AppBase.instance().playTapSound();
    super.dismiss();
  }

  public void updateCurrentlyDisplayedQuests() {
    HashSet<Quest> currentQuests = QuestManager.instance().currentQuests();
    currentlyDisplayedQuests.clear();
    for (Quest quest : currentQuests) {
      if (!quest.isHidden()) {
        currentlyDisplayedQuests.add(quest);
      }
    }
    // The source is a HashSet with no defined iteration order, so sorting keeps the rows in a
    // stable order across rebuilds.
    Collections.sort(currentlyDisplayedQuests, Quest.LastTouchedComparator.instance);
  }

  public int getDisplayedQuestsCount() {
    int limit = GameContext.instance().appConstants.questMenuItemLimit;
    // A limit of zero or below means no cap. With limit 5 and 8 quests this returns 5; with limit
    // 0 it returns 8.
    return limit > 0 ? Math.min(limit, currentlyDisplayedQuests.size()) : currentlyDisplayedQuests.size();
  }

  public void updateCurrentlyDisplayedCompletedQuests() {
    HashSet<Quest> completedQuests = QuestManager.instance().completedQuest();
    currentlyDisplayedCompletedQuests.clear();
    for (Quest quest : completedQuests) {
      if (!quest.isHidden() && !quest.isCrossPromoQuest()) {
        currentlyDisplayedCompletedQuests.add(quest);
      }
    }
    Collections.sort(currentlyDisplayedCompletedQuests, Quest.LastTouchedComparator.instance);
  }

  public int getDisplayedCompletedQuestsCount() {
    int limit = GameContext.instance().appConstants.questMenuCompletedItemLimit;
    // Same capping rule, using the separate limit for completed items.
    return limit > 0 ? Math.min(limit, currentlyDisplayedCompletedQuests.size()) : currentlyDisplayedCompletedQuests.size();
  }

  @Override
  public void questManagerNotification(NSNotificationCenter.NSNotification notification) {
    // Both lists are rebuilt before refresh, so the adapter's data-change call sees the new
    // contents.
    updateCurrentlyDisplayedCompletedQuests();
    updateCurrentlyDisplayedQuests();
    refresh();
  }
}
