/*
 * Runs one tutorial at a time through a shared instance. start loads a list of steps, and
 * showTutorialDialog shows the next step's dialog and arrow, then subscribes to the notification
 * that step waits for. Each handler hides the dialog and arms a game-loop timer that calls
 * showTutorialDialog again after the inter-dialog delay. When the list runs out, completeTutorial
 * records the tutorial once its progress reaches numSteps, and stop clears every timer, observer
 * and flag. Progress is kept on the Tutorial object, while currentTutorialIndex counts the steps
 * shown from the current list.
 */
package com.belratix.app.utilities;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.LevelTutorial;
import com.belratix.app.model.Tutorial;
import com.belratix.app.model.TutorialStep;
import com.belratix.app.views.TutorialDialogView;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.ViewUtil;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;

import java.util.List;

public class TutorialManager {
    /**
     * True while a step's dialog is shown; showTutorialDialog clears it before looking for the
     * next step, and stop clears it.
     */
    public boolean inTutorial;
    /**
     * Follows the blockInput of the step being shown, or of the next step while the inter-dialog
     * timer runs; false when no step is left.
     */
    public boolean blockInput;
    /**
     * Count of steps already shown from steps, so the shown step is steps[index - 1] and the next
     * one is steps[index].
     */
    private int currentTutorialIndex;
    private List<TutorialStep> steps;
    public Tutorial tutorial;

    private static TutorialManager instance;
    private final static String dialogTimerName = "TutorialManager.dialogTimer";
    private final static String interDialogTimerName = "TutorialManager.interDialogTimer";

    /**
     * Other code posts these when the player does what a step waits for; each step registers for
     * at most one of them.
     */
    public final static String TUTORIAL_FIRED_NOTIFICATION = "didReceiveFiredNotification";
    public final static String TUTORIAL_BOUNCE_NOTIFICATION = "didReceiveBounceNotification";
    public final static String TUTORIAL_PRESSED_SWAP_NOTIFICATION = "didReceivePressedSwapNotification";
    public final static String TUTORIAL_START_GAME_NOTIFICATION = "didReceiveStartGameNotification";
    public final static String TUTORIAL_TAPPED_NOTIFICATION = "didReceiveTappedNotification";
    public final static String TUTORIAL_DIALOG_CLOSED_NOTIFICATION = "didReceiveTutorialDialogClosedNotification";

    public static TutorialManager instance()
    {
        if (instance == null)
        {
            instance = new TutorialManager();
        }

        return instance;
    }

    /**
     * Cancels both pending timers but, unlike stop, leaves the dialog, observers and progress
     * alone.
     */
    public void dealloc()
    {
        GameController.instance().removeGameLoopTimerSelector(dialogTimerName);
        GameController.instance().removeGameLoopTimerSelector(interDialogTimerName);

    }

    /**
     * True only when alwaysShowTutorial is off and the name is in the user's saved
     * tutorialProgress, so turning that constant on makes every tutorial count as unseen.
     */
    protected boolean showedTutorial(String name)
    {
        return !GameContext.instance().appConstants.alwaysShowTutorial && GameContext.instance().userInfo.userData.tutorialProgress.contains(name);
    }

    /**
     * Does nothing when tutorials are disabled, either argument is null, or the tutorial was
     * already saved as finished; passing the same tutorial object again keeps its progress, since
     * only a different one triggers stop.
     */
    public void start(Tutorial t, List<TutorialStep> levelStartSteps)
    {
        if (GameContext.instance().appConstants.tutorialEnabled)
        {
            if (t != null && levelStartSteps != null && !showedTutorial(t.name))
            {
                if (tutorial != t)
                {
                    stop();
                }
                tutorial = t;
                steps = levelStartSteps;
                currentTutorialIndex = 0;
                // A level's start steps come last: its pre-game steps count as shown, so the
                // tutorial completes when the start steps end (stop resets progress in between).
                if (t instanceof LevelTutorial && levelStartSteps == ((LevelTutorial) t).levelStartSteps)
                {
                    // For example, with numSteps 8 and 3 start steps, progress starts at 5 and
                    // reaches 8 after those 3 dialogs.
                    t.progress = t.numSteps() - levelStartSteps.size();
                }
                inTutorial = false;
                blockInput = false;
                showTutorialDialog();
            }
        }
    }

    protected TutorialStep currentStep()
    {
        if (currentTutorialIndex > 0 && currentTutorialIndex <= steps.size())
        {
            return steps.get(currentTutorialIndex-1);
        }

        return null;
    }

    /**
     * With progress below numSteps, as after a level's pre-game steps, nothing happens and the
     * tutorial stays current. Otherwise the name is saved and a FinishTutorialChangeEvent stamped
     * with the current time is queued, unless it was already saved or alwaysShowTutorial is on,
     * and then the tutorial is stopped.
     */
    public void completeTutorial()
    {
        if (tutorial.progress >= tutorial.numSteps())
        {
            if (!showedTutorial(tutorial.name) &&
                !GameContext.instance().appConstants.alwaysShowTutorial)
            {
                GameContext.instance().userInfo.userData.tutorialProgress.add(tutorial.name);
                ChangeEvent.FinishTutorialChangeEvent evt = new ChangeEvent.FinishTutorialChangeEvent();
                evt.time = GameContext.instance().now();
                evt.tutorialName = tutorial.name;
                GameContext.instance().addChangeEvent(evt);
            }
            stop();
        }
    }

    /**
     * Arrow of the shown step, used by checkTap as the tap target; null after stop.
     */
    private ImageView image;

    /**
     * The notification object is a list whose first two entries are the touch x and y. Only a tap
     * step advances, and only when the point falls inside the arrow's frame built from its margins
     * and layout size.
     */
    public void checkTap(NSNotificationCenter.NSNotification notification)
    {
        TutorialStep td = currentStep();
       List<Float> lastTouch = (List<Float>)notification.object;
       Float lastTouchX = (Float)lastTouch.get(0);
       Float lastTouchY = (Float)lastTouch.get(1);
        CGPoint p = new CGPoint(lastTouchX.floatValue(), lastTouchY.floatValue());

        if (td.actionType == TutorialStep.TutorialActionType.TutorialActionTap && image != null)
        {
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) image.getLayoutParams();
            Rect frame = new Rect(l.leftMargin, l.topMargin, l.width, l.height);
            if (frame.contains(p))
            {
                showDialogAfterTime();
                blockInput = false;
            }
        }
    }

    /**
     * The notification object names the wall hit, "left" or "right". The step's first context
     * entry picks the wall, 0 for left and 1 for right, defaulting to left; a bounce off the other
     * wall leaves the step waiting.
     */
    public void checkBank(NSNotificationCenter.NSNotification notification)
    {
        TutorialStep td = currentStep();
        if (td.actionType == TutorialStep.TutorialActionType.TutorialActionTypeBank)
        {
            String wall = (String)notification.object;
            Integer wallToHit = 0;
            if (td.context != null && td.context.size() > 0)
            {
                wallToHit = (Integer)td.context.get(0);
            }

            if ((wall.equals("left") && wallToHit == 0) || (wall.equals("right") && wallToHit == 1))
            {
                showDialogAfterTime();
            }
        }
    }

    public void closeDialog(NSNotificationCenter.NSNotification notification)
    {
        TutorialStep td = currentStep();
        // Only the tutorial's own dialog closes the step; other dialogs post the same name.
        if (notification.object == tutorialDialogView &&
            td.actionType == TutorialStep.TutorialActionType.TutorialActionShowDialog)
        {
            // Cancels the step's own display timer, so it cannot advance the tutorial a second
            // time after this close.
            GameController.instance().removeGameLoopTimerSelector(dialogTimerName);
            showDialogAfterTime();
        }
    }

    protected void hideDialogs()
    {
        if (tutorialDialogView != null)
        {
            tutorialDialogView.dismiss();
        }
    }

    /**
     * blockInput is taken from the upcoming step at once, so input is blocked or freed during the
     * gap before its dialog appears.
     */
    public void showDialogAfterTime()
    {
        hideDialogs();
        if (currentTutorialIndex < steps.size())
        {
            TutorialStep td = steps.get(currentTutorialIndex);
            blockInput = td.blockInput;
        }
        else
        {
            blockInput = false;
        }
        interDialogTimer = GameLoopTimerSelector.timerSelector(interDialogTimerName, new Runnable() {
            @Override
            public void run() {
                showTutorialDialog();
            }
        }, GameContext.instance().appConstants.tutorialInterdialogTime, 0, true);
        GameController.instance().addGameLoopTimerSelector(interDialogTimer, true);
    }

    private GameLoopTimerSelector interDialogTimer;
    private GameLoopTimerSelector dialogTimer;
    private TutorialDialogView tutorialDialogView;

    public void showTutorialDialog()
    {
        // Drops the previous step's observers, so only the trigger of the step about to be shown
        // can advance.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        inTutorial = false;
        blockInput = false;

        float scale = AppBase.instance().getResources().getDisplayMetrics().density;
        // Step coordinates assume a 320 by 480 screen and are scaled to the oriented screen size.
        float xRatio = ScreenMetrics.orientedWidth()/320f;
        float yRatio = ScreenMetrics.orientedHeight()/480f;

        int arrowLength = 60;

        if (currentTutorialIndex < steps.size())
        {
            TutorialStep td = steps.get(currentTutorialIndex);

            Activity act = AppBase.instance().currentActivity();
            tutorialDialogView = new TutorialDialogView(act);
            tutorialDialogView.setText(td.text);
            // The extra 20*(xRatio-1) shifts wider screens right; on a 640-wide screen xRatio is
            // 2, so x 100 becomes 200 + 20 = 220.
            int leftMargin = (int)(td.x*xRatio + 20*(xRatio-1));
            int topMargin = (int)(td.y*yRatio);
            tutorialDialogView.setPosition(leftMargin, topMargin);

            NSNotificationCenter center = NSNotificationCenter.defaultCenter();
            switch (td.actionType)
            {
                case TutorialActionTypePressSwap:
                    center.addObserver(this, "showDialogAfterTime", TUTORIAL_PRESSED_SWAP_NOTIFICATION);
                    break;
                case TutorialActionTypeFire:
                    center.addObserver(this, "showDialogAfterTime", TUTORIAL_FIRED_NOTIFICATION);
                    break;
                case TutorialActionTypeBank:
                    center.addObserver(this, "checkBank", TUTORIAL_BOUNCE_NOTIFICATION);
                    break;
                case TutorialActionTypeChoosePowerUp:
                    center.addObserver(this, "showDialogAfterTime", TUTORIAL_START_GAME_NOTIFICATION);
                    break;
                case TutorialActionShowDialog:
                    float delay = 0.5f;
                    // The first context entry, read as an Integer, replaces the 0.5 default; when
                    // the timer fires the step advances on its own unless the dialog was closed
                    // first.
                    if (td.context.size() > 0) delay = ((Integer) td.context.get(0)).intValue();
                    dialogTimer = GameLoopTimerSelector.timerSelector(dialogTimerName, new Runnable() {
                        @Override
                        public void run() {
                            showDialogAfterTime();
                        }
                    }, delay, 0, true);
                    GameController.instance().addGameLoopTimerSelector(dialogTimer, true);
                    center.addObserver(this, "closeDialog", TUTORIAL_DIALOG_CLOSED_NOTIFICATION);
                    break;
                case TutorialActionTap:
                    center.addObserver(this, "checkTap", TUTORIAL_TAPPED_NOTIFICATION);
                    break;
                default:
                    break;
            }

            if (td.arrowName != null)
            {
                // camelCase arrow name to snake_case resource name
                String imageName = td.arrowName.replaceAll("(\\p{Ll})(\\p{Lu})","$1_$2").toLowerCase();

                ImageView tutorialArrow = tutorialDialogView.tutorialArrow;
                // checkTap takes the arrow's frame as the tap target.
                image = tutorialArrow;
                // Drops the extension for the drawable lookup, so "tapArrow.png" becomes
                // "tap_arrow".
                tutorialArrow.setImageResource(ResourceHelper.getDrawable(imageName.substring(0, imageName.lastIndexOf("."))));
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) tutorialArrow.getLayoutParams();

                // Pulls the arrow left by arrowLength/(2*density); at density 2 that is 60/4 = 15.
                int left = (int)(td.arrowX*xRatio + 20*(xRatio-1) - arrowLength/(2*scale));
                int top = (int)(td.arrowY*yRatio);
                layout.leftMargin = left;
                layout.topMargin = top;
                tutorialArrow.setLayoutParams(layout);
                if (tutorialArrow != null)
                {
                    ViewUtil.flashArrow(tutorialArrow, 11.0f, false);
                }
            }

            // Both counters advance only after a dialog is built, so each shown step adds one to
            // each.
            tutorial.progress += 1;
            currentTutorialIndex += 1;
            inTutorial = true;
            blockInput = td.blockInput;
        }
        else
        {
            completeTutorial();
        }
    }

    /**
     * Cancels both timers, dismisses the dialog, removes every observer of this and resets
     * progress on the tutorial to 0; it also works with no tutorial running.
     */
    public void stop()
    {
        currentTutorialIndex = 0;
        if (tutorial != null)
        {
            tutorial.progress = 0;
            tutorial = null;
        }
        steps = null;
        GameController.instance().removeGameLoopTimerSelector(dialogTimerName);
        GameController.instance().removeGameLoopTimerSelector(interDialogTimerName);
        dialogTimer = null;
        interDialogTimer = null;
        hideDialogs();
        inTutorial = false;
        blockInput = false;
        image = null;
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    public void setPosition()
    {
        tutorialDialogView.setPosition(0,0);
    }
}
