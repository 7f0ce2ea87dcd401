/*
 * Base game screen that renders through a GLView instead of the timer in GLActivity.
 * startAnimation and stopAnimation are overridden to start and stop the view's rendering, and the
 * lifecycle callbacks do the same. init creates the view and then replays any GL events that
 * queueGLEvent stored before the view existed. The class also toggles the app list and promotion
 * button, moves to pause or summary pages through AppBase.jumpToPage, and asks before exiting,
 * saving pending state first. A game loop timer drives a throttled info header refresh.
 */
package com.belratix.casual.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.promotion.view.PromotionButtonView;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.casual.StormApi;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.controllers.InputHandling.RawInputHandler;
import com.belratix.casual.models.UserInfo;
import com.belratix.casual.views.GLView;
import com.belratix.casual.views.GameAppListView;
import com.belratix.dolphin.drive.ScreenMetrics;

import java.util.ArrayList;
import java.util.List;

public class GameActivityBase extends GLActivity {
    protected boolean active;

    public GLView glview;

    /**
     * Holds events posted before init creates glview; init hands them to the view in the order
     * they were added and then clears the list.
     */
    private List<Runnable> queuedGLEvents = new ArrayList<Runnable>();

    /**
     * Minimum gap in milliseconds between header refreshes, compared against
     * System.currentTimeMillis differences.
     */
    private int INFO_REFRESH_TIME = 500;

    public TextView infoLabel;
    protected S8ImageButton misaVikButton;
    protected GameAppListView misaVikView;
    private boolean wasMisaVikButtonShown;
    
    protected PromotionButtonView promotionButtonView;

    protected GameLoopTimerSelector refreshInfoHeaderTimer;

    /**
     * Starts at zero, so the first refreshInfoHeader call always passes the time check.
     */
    private long lastRefreshTime;
    protected boolean initialized;

    protected void init() {
        startOpenGL();
        if (glview != null) {
            setContentView(glview);
            // startOpenGL has just assigned a new view, so the queued events are delivered here;
            // clearing the list keeps them from being replayed later.
            for (Runnable event : queuedGLEvents) {
                glview.queueEvent(event);
            }
            queuedGLEvents.clear();
        }
    }

	public void showMisaVikView(boolean show) {
		if (misaVikView != null) {
			if (show) {
				// The list is rebuilt from GameContext's available game apps each time it is
				// shown. GONE removes the hidden view from layout.
				misaVikView.setup(GameContext.instance().availableGameApps);
			}
			misaVikView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	public void showMisaVikButton(boolean show) {
		// Remember the flag even without a view, so refreshMisaVikButton can reapply it later.
		wasMisaVikButtonShown = show;
		if (promotionButtonView != null) {
			promotionButtonView.showPromotionButton(show);
		}
    }
	
	public void refreshMisaVikButton() {
		showMisaVikButton(wasMisaVikButtonShown);
	}
	
	public void immediatelyHidePromotionMenu() {
		promotionButtonView.showPromotionMenu(false, false);
	}

    public boolean isCurrentGLThread() {
        // Returns true while no view exists, so callers act as if already on the GL thread before
        // startOpenGL; otherwise the view decides.
        return glview == null || glview.isCurrentGLThread();
    }

    protected void startOpenGL() {
        glview = new GLView(this, RawInputHandler.instance());
        glview.orientation = 3;
        glview.setViewSize(ScreenMetrics.orientedWidth(), ScreenMetrics.orientedHeight());
    }

    public GLView getGLView() {
        return glview;
    }

    public void releaseOpenGLResource() {
        if (glview != null) {
            glview.releaseResource();
        }
    }

    /**
     * With a view, the event goes straight to it; otherwise it waits in queuedGLEvents until init
     * runs.
     */
    public void queueGLEvent(Runnable event) {
        if (glview != null) {
            glview.queueEvent(event);
        } else {
            queuedGLEvents.add(event);
        }
    }

    public void renderGLFrame() {
        if (glview != null) {
            glview.requestRender();
        }
    }
    
    @Override
    protected void onRestart() {
    	// Rendering stopped in onPause is started here and again in onResume, which Android calls
    	// after onRestart.
    	super.onRestart();
    	if(glview != null) {
    		glview.startRendering();
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
        if (glview != null) {
            glview.startRendering();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (glview != null) {
            glview.stopRendering();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    public void stopGlView() {
        // Skips stopping while isInternalActivityTransition returns true. onPause still stops
        // rendering in every case.
        if (glview != null && !isInternalActivityTransition()) {
            glview.stopRendering();
        }
    }

    public void startGlView() {
        if (glview != null) {
            glview.startRendering();
            // postInvalidate may be called from any thread and asks for a redraw, so the view
            // repaints promptly after restarting.
            glview.postInvalidate();
        }
    }

    /**
     * These overrides replace the GLActivity timer, so no animationTimer is created here.
     * setAnimationFrameInterval's restart and the pause and end-game paths all go through the
     * view.
     */
    @Override
    public void startAnimation() {
        startGlView();
    }

    @Override
    public void stopAnimation() {
        stopGlView();
    }

    public boolean isActive() {
        return active;
    }

    public void startGameApp(String packageName) {
        try {
            Intent intent = CallCenter.getGameAppIntent(this, packageName);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Do nothing for now
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void pauseButtonPressed() {
        GameController.instance().trackKey("action", "pause");
        // Rendering stops before moving to PauseActivity so no frames are drawn behind the pause
        // page.
        stopAnimation();
        AppBase.jumpToPage("PauseActivity", 0, 0, 0);
    }

    protected void stopButtonPressed() {
        // The controller's current score becomes the end-game score that is saved to the top
        // scores list.
        handleEndGame(GameController.instance().currentScore);
    }

    public void handleEndGame(int score) {
        // Stops rendering first, then saves the score before SummaryActivity opens.
        stopAnimation();

        // update the gamecontext userinfo object
        GameContext.instance().userInfo.scoreSettings.updateTopScoresListAndSave(score);

        AppBase.jumpToPage("SummaryActivity", 0, 0, 0);

    }

    public void exit() {
        // The dialog is built on CallCenter's game activity rather than on this instance, and
        // setCancelable(false) means it cannot be dismissed with back.
        AlertDialog.Builder builder = new AlertDialog.Builder(CallCenter.getGameActivity());
        builder.setMessage("Are you sure you want to exit?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Flush out any pending changes before exiting
                        if (AppBase.hasLoaded) {
                            GameController.instance().flushPendingStateChanges();
                            if (GameContext.instance().hasChangeEvents()) {
                                StormApi.instance().applyChanges(new StormApiRequestDelegate() {
                                    public void apiCalledWithResult(StormHashMap callResult) {
                                        ViewUtil.setProcessing(false);

                                        // Save the last playlist state
                                        MusicController mc = MusicController.instance();
                                        mc.savePlaylistToDisk();
                                        mc.releaseResource();

                                        System.exit(0);
                                    }
                                });

                                // The processing indicator stays on while waiting; both exit
                                // callbacks turn it off before exiting.
                                ViewUtil.setProcessing(true);
                                GameController.instance().addGameLoopTimerSelector(
                                        GameLoopTimerSelector.timerSelector("GameActivityBase.exit", new Runnable() {
                                            public void run() {
                                                ViewUtil.setProcessing(false);

                                                // Save the last playlist state
                                                MusicController mc = MusicController.instance();
                                                mc.savePlaylistToDisk();
                                                mc.releaseResource();

                                                System.exit(0);
                                            }
                                        }, 10.0, 0.0, true));
                            } else {
                                System.exit(0);
                            }
                        } else {
                            System.exit(0);
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void refreshInfoHeader() {
        // The label is looked up on each call. The call does nothing when the layout has no
        // info_label or when less than INFO_REFRESH_TIME has passed; for example, a call 300 ms
        // after the last refresh is skipped.
        infoLabel = (TextView) findViewById(R.id.info_label);
        if (infoLabel != null && System.currentTimeMillis() - lastRefreshTime >= INFO_REFRESH_TIME) {
            UserInfo userInfo = GameContext.instance().userInfo;
            infoLabel.setText("");
            infoLabel.setVisibility(View.VISIBLE);
            // Resource id 0 removes the label's background.
            infoLabel.setBackgroundResource(0);
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    protected void startRefreshInfoHeaderTimer() {
        // Created at most once. While the field is non-null, later calls return without
        // registering a second timer.
        if (refreshInfoHeaderTimer == null) {
            refreshInfoHeaderTimer = GameLoopTimerSelector.timerSelector("GameActivity.refreshInfoHeader()",
                    new Runnable() {
                        public void run() {
                            refreshInfoHeader();
                        }
                    }, 0.0, 0.2, true);
            GameController.instance().addGameLoopTimerSelector(refreshInfoHeaderTimer);
        }
    }

	@Override
	public void onBackPressed() {
		// ViewUtil gets the first chance at the back key; the default back behaviour runs only
		// when it returns false.
		if(!ViewUtil.handleBackPressed()) {
			super.onBackPressed();
		}
	}

}
