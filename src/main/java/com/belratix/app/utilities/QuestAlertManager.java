/*
 * Collects quests from "completedQuests" notifications and shows them one at a time as
 * QuestAlertView overlays on the current game or home activity. A shown alert fades out, then
 * schedules the next showNextAlertView call through a game-loop timer. If an activity refuses an
 * alert, a retry timer keeps calling showNextAlertView until one shows or the queue empties.
 * m_showingAlert, m_timerSelector and questAlertView are shared state across these calls, and only
 * one timer is held at a time.
 */
package com.belratix.app.utilities;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.views.QuestAlertView;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.Quest;
import com.belratix.dolphin.drive.ScreenMetrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuestAlertManager {
	private static QuestAlertManager s_instance = null;
	/**
	 * The single pending timer; it is removed from GameController before being replaced or
	 * dropped.
	 */
	private GameLoopTimerSelector m_timerSelector;
	/**
	 * True from a successful display until its fade-out ends.
	 */
	private boolean m_showingAlert;
	private QuestAlertView questAlertView;
	/**
	 * FIFO queue; the head is removed only when its alert is actually displayed.
	 */
	public List<Quest> pendingQuestsToShow = new ArrayList();

	public static QuestAlertManager instance() {
		if (s_instance == null) {
			s_instance = new QuestAlertManager();
		}

		return s_instance;
	}

	/**
	 * Registers handleQuestCompleted by method name for "completedQuests"; the constructor is
	 * protected so the shared instance is used.
	 */
	protected QuestAlertManager() {
		NSNotificationCenter.defaultCenter().addObserver(this,
				"handleQuestCompleted", "completedQuests");
	}

	/**
	 * Cancels any held timer first, so the old and new timers never both fire showNextAlertView.
	 */
	public void showNextAlertViewAfterDelay() {
		if (m_timerSelector != null) {
			GameController.instance().removeGameLoopTimerSelector(
					m_timerSelector.name);
			m_timerSelector = null;
		}

		m_timerSelector = GameLoopTimerSelector.timerSelector(
				"QuestAlertManager.showNextAlertViewAfterDelay()",
				new Runnable() {
					@Override
					public void run() {
						showNextAlertView();
					}
				}, 1.0, 0.0, true);
		GameController.instance().addGameLoopTimerSelector(m_timerSelector);
	}

	/**
	 * The view is attached before asking the activity; if the activity refuses, it stays attached
	 * and the caller detaches it. Activities of any other type get nothing and false is returned.
	 */
	protected boolean displayDialog(QuestAlertView view) {
		
		boolean shownSuccessfully = false;
		
		final S8ActivityBase activity = AppBase.instance().currentActivity();
		
		if (activity instanceof GameActivity) {
			((GameActivity) activity).addContentView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			if(((GameActivity)activity).canShowQuestAlertView()){
				// The head is the quest this view was set up with, since showNextAlertView builds
				// the view from get(0).
				pendingQuestsToShow.remove(0);
				questAlertView.unhide();
				shownSuccessfully = true;
			}
		} else if ( activity instanceof HomeActivity){
			((HomeActivity) activity).addContentView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			if(((HomeActivity)activity).canShowQuestAlertView()){
				pendingQuestsToShow.remove(0);
				questAlertView.unhide();
				shownSuccessfully = true;
			}
			
		}
		
		return shownSuccessfully;
	}// displayDialog

	protected void removeQuestAlertViewFromSuperview() {
		// Lets remove the questAlertView
		if (questAlertView != null && questAlertView.getParent()!=null && questAlertView.getParent() instanceof ViewGroup ) {
			((ViewGroup)questAlertView.getParent()).removeView(questAlertView);
		}
	}// removeQuestAlertViewFromSuperview

	/**
	 * Detaches the previous alert, unless it is still showing on the screen in front (its
	 * fade-out then brings on the next). An empty queue stops the timer. Otherwise it tries the
	 * head quest, arming a retry timer if it was refused.
	 */
	public void showNextAlertView() {
		// An alert still showing in a different activity than the current one is abandoned, and
		// the next one proceeds.
		if (m_showingAlert && questAlertView.getContext() == AppBase.instance().currentActivity().getContext()) {
			return;
		}
		removeQuestAlertViewFromSuperview();

		m_showingAlert = false;
		// An empty queue stops the timer.
		if (pendingQuestsToShow.size() == 0) {
			if (m_timerSelector != null) {
				GameController.instance().removeGameLoopTimerSelector(
						m_timerSelector.name);
				m_timerSelector = null;
			}
		} else {
			Quest q = pendingQuestsToShow.get(0);

			if (q != null) {
				questAlertView = new QuestAlertView(AppBase.instance()
						.currentActivity().getContext());
				questAlertView.setupWithQuest(q);
				final float normalizedY = 1.5f
						/ (ScreenMetrics.orientedHeight() / ScreenMetrics
								.orientedWidth());

				boolean showAlert = displayDialog(questAlertView);

				if (showAlert) {
					m_showingAlert = true;

					// fade out
					Animation fadeOut = AnimationUtils.loadAnimation(AppBase
							.instance().currentActivity().getContext(),
							R.anim.fade_out);
					
					// The alert stays fully visible for 3000 ms, then fades over 200 ms.
					fadeOut.setStartOffset(3000);
					fadeOut.setDuration(200);
					fadeOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// empty override
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							// empty override
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The next showNextAlertView call, reached through the delay timer,
							// detaches this faded view.
							m_showingAlert = false;
							showNextAlertViewAfterDelay();
						}

					});

					questAlertView.startAnimation(fadeOut);
					
				} else {
					// The quest stays at the head for the retry timer to try again.
					removeQuestAlertViewFromSuperview();
				}
			}// if quest

			// If nothing showed, a retry timer is armed unless one already exists; once an alert
			// shows, the fade-out end drives the next step, so any timer is dropped.
			if (!m_showingAlert && m_timerSelector == null) {
				m_timerSelector = GameLoopTimerSelector
						.timerSelector(
								"QuestAlertManager.showNextAlertView()",
								new Runnable() {
									@Override
									public void run() {
										showNextAlertView();
									}
								}, 1.0, 1.0, true);
				GameController.instance().addGameLoopTimerSelector(
						m_timerSelector);
			} else if (m_showingAlert && m_timerSelector != null) {
				GameController.instance().removeGameLoopTimerSelector(
						m_timerSelector.name);
				m_timerSelector = null;
			}
		}// if pending quests
	}// showNextAlertView

	//// NOTIFICATIONS ///
	public void handleQuestCompleted(NSNotificationCenter.NSNotification note)
	{
		// The quest list is stored in userInfo under the notification's own name.
		List<Quest> completedQuestArray = note.userInfo.getArray(note.name);
		Iterator<Quest> i = completedQuestArray.iterator();
		while (i.hasNext()) {
			Quest completedQuest = i.next();
			// contains() uses equals, so a quest already queued is not added twice.
			if (!pendingQuestsToShow.contains(completedQuest)) {
				pendingQuestsToShow.add(completedQuest);
			}
		}//while
		
		// While an alert is showing, new quests wait for its fade-out chain.
		if (!m_showingAlert) {
			showNextAlertView();
		}
	}//handleQuestCompleted

	/**
	 * Stops notifications and clears the queue; a timer already registered with GameController is
	 * not removed here.
	 */
	protected void dealloc() {
		NSNotificationCenter.defaultCenter().removeObserver(this);
		pendingQuestsToShow.clear();
		m_timerSelector = null;
	}
}
