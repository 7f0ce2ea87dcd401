/*
 * Home screen activity: shows a title screen until the app has loaded, then lays out a paged,
 * horizontally scrolling grid of items and runs a once-per-second checkpoint timer. It serves as
 * its own scroll view adapter and page listener: refresh rebuilds currentItemList, sizes the page
 * control and hands itself to the scroll view, which then asks back for counts, sizes, view
 * classes and per-index setup. Page changes come back through onCurrentPageChanged. initialize
 * must run before refresh, and lifecycle callbacks start and stop the timer and detach or reattach
 * the scroll view.
 */
package com.belratix.casual.activity;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.views.GameHeaderView;
import com.belratix.app.views.HomeItemView;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.BackgroundActivity;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.S8PageControl;
import com.belratix.base.view.S8ScrollView;
import com.belratix.base.view.Setupable;
import com.belratix.base.view.TitleScreenView;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.misavik.bubble.App;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivityBase extends S8Activity implements S8ScrollView.PageChangeListener, S8ScrollView.Adapter, BackgroundActivity {
    /**
     * Items for the grid, filled by populateCurrentItemList; the scroll view reads them by index
     * through getNumberOfItems, getItemViewClass and setupView.
     */
    protected ArrayList<Object> currentItemList;
    /**
     * Kept the same length as currentItemList, with one null slot per item after each refresh.
     */
    protected ArrayList<Object> currentItemViewList;
    public TitleScreenView titleScreenView;
    protected boolean initialized;
    public boolean showTutorial;
    public boolean skipCheckpoint;
    protected S8ScrollView scrollView;
    protected ImageView leftScrollArrow;
    protected ImageView rightScrollArrow;
    protected S8PageControl pageControl;
    protected GameHeaderView gameHeaderView;
    protected boolean viewIsReady;
    protected boolean pageControlUsed;
    protected boolean active;
    protected S8ImageView misaVikImageView;
    protected Button teamLeaveButton;
    protected View misaVikButtonView;
    protected Button misaVikNotificationButton;

    private boolean usedCachedData;

    protected StormHashMap cellCache;
    protected Timer checkpointTimer;

    /**
     * -1 means no page shown yet; refresh turns it into 0 before use.
     */
    protected int lastVisiblePage=-1;

    /**
     * When set, onPause detaches the scroll view's adapter and drops the reference.
     */
    public boolean jumpingHomeToGameActivity = false;

    protected boolean pageScrollAnimationEnabled;

    public HomeActivityBase()
    {
        super();
        usedCachedData = false;
    }

    @Override
    protected void onCreate()
    {

        super.onCreate();
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initialized=false;

        GameController.initiateMusic();

        StoreManager.instance().setContext(this);

        // Before the app has loaded, the title screen covers the content and login starts;
        // otherwise the grid is set up at once.
        if (!AppBase.hasLoaded) {
            showTitleScreen();
            AppBase.instance().login();
        } else {
            initialize();

        }
    }

    public void startBackgroundPrefetching()
    {

    }

    protected void showTitleScreen()
    {
        AppBase.markTime("HomeActivity showTitleScreen");

        // Reuses a title screen kept from an earlier call; hideTitleScreen clears the field so the
        // next show builds a fresh one.
        if (titleScreenView == null)
            titleScreenView = new TitleScreenView(this);

        addContentView(titleScreenView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));    	
    }

    public void hideTitleScreen()
    {
        hideTitleScreen(false);
    }

    public void hideTitleScreen(boolean usedCachedData)
    {
        AppBase.markTime("HomeActivity hideTitleScreen");

        // Only detaches when the view is attached, so a second call, or a call before
        // showTitleScreen, leaves the hierarchy untouched.
        if (titleScreenView != null && titleScreenView.getParent()!=null) {
            ViewGroup parent = (ViewGroup) titleScreenView.getParent();
            parent.removeView(titleScreenView);
        }

        titleScreenView = null;

        // The parameter decides whether to report and also supplies the "cacheUsed" value in the
        // report.
        if(usedCachedData) {
            // report the login timing as a change event
            long timePerformLogin = System.currentTimeMillis() - App.startLoading;

            ChangeEvent.PerformAction changeActionEvent = new ChangeEvent.PerformAction();
            changeActionEvent.time = GameContext.instance().now();
            // Packs timing, cache flag, client version, device and OS version into one
            // dash-separated token; the elapsed milliseconds are divided by 1000 as longs, so 2500
            // ms reads as 2.
            changeActionEvent.action="login--callTime-"+ (timePerformLogin /1000)+"--cacheUsed-"+ (usedCachedData ? 1 : 0)+"--clientVersion-"+ "1.1.1.5g"+"--os-"+ Build.MANUFACTURER+"-"+ Build.MODEL+"--osVersion-"+ AppConfig.OS_VERSION;
            //need to get rid of , and spaces
            changeActionEvent.action=changeActionEvent.action.replace(',','_');
            // For a model named "X 1,2" the two replaces give "X_1_2".
            changeActionEvent.action=changeActionEvent.action.replace(' ','_');
            
            GameContext.instance().addChangeEvent(changeActionEvent);

            Log.d("TIMTAG","SENT:"+changeActionEvent.action);
        }

    }

    public void initialize()
    {
        // Makes repeat calls a no-op, so the lists and views are created once per activity
        // instance.
        if (initialized)
            return;

        showMisaVikView(true);

        try {
            // Any failure reading the display density is swallowed and leaves
            // ScreenMetrics.density as it was.
            if (getResources() != null && getResources().getDisplayMetrics() != null)
                ScreenMetrics.density = getResources().getDisplayMetrics().density;
        } catch(Exception e) {
            // ignored
        }

        // These must exist before refresh runs, since refreshForCategoryHelper clears and fills
        // the lists.
        currentItemList = new ArrayList<Object>();
        currentItemViewList = new ArrayList<Object>();
        cellCache = new StormHashMap();

        // The scroll view may be absent from the layout; the arrows and page control are still
        // looked up, and refresh then skips the adapter step.
        scrollView = (S8ScrollView)findViewById(R.id.scroll_view);
        if (scrollView != null) {
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setPageChangeListener(this);
        }

        // Both arrows start hidden; onCurrentPageChanged shows them once the page position is
        // known.
        leftScrollArrow = (ImageView)findViewById(ResourceHelper.getId("left_scroll_arrow"));
        if (leftScrollArrow!=null)
            leftScrollArrow.setVisibility(View.INVISIBLE);

        rightScrollArrow = (ImageView)findViewById(ResourceHelper.getId("right_scroll_arrow"));
        if (rightScrollArrow!=null)
            rightScrollArrow.setVisibility(View.INVISIBLE);

        pageControl = (S8PageControl)findViewById(ResourceHelper.getId("page_control"));

        gameHeaderView = (GameHeaderView)findViewById(R.id.game_header_view);

        // Opens refresh; before this point refresh does nothing.
        viewIsReady = true;

        pageScrollAnimationEnabled = true;
        initialized = true;

        // Runs after the views are found and reads the content view's current size.
        this.setupScreenMetrics();

        // pre load sounds
        Thread t = new Thread() {
            public void run() {
                AppBase.instance().loadSound();
            }
        };
        // Sounds load on a separate thread so initialize returns without waiting for them.
        t.start();
    }

    protected void setupScreenMetrics()
    {
        try {
            if (getResources() != null && getResources().getDisplayMetrics() != null)
                ScreenMetrics.density = getResources().getDisplayMetrics().density;
        } catch(Exception e) {
            // ignored
        }

        View vp = getWindow().findViewById(android.R.id.content);
        // native dimensions are always landscape: width is the longer side
        int _W = Math.max(vp.getHeight(), vp.getWidth());
        int _H = Math.min(vp.getHeight(), vp.getWidth());
        // For a 720 by 1280 portrait content view this passes 1280 and 720.
        ScreenMetrics.setNativeDimensions(_W,_H);
    }

    public void refreshHeader()
    {
    }

    public void refresh()
    {
        // Ignored until initialize has run, because the lists and views are still null before
        // then.
        if (viewIsReady) {
            if (scrollView!=null)
                scrollView.scrollingEnabled = true;
            refreshForCategory();
        }
    }

    private void refreshForCategory()
    {
        refreshForCategoryHelper();
    }

    protected void populateCurrentItemList()
    {

    }

    private void refreshForCategoryHelper()
    {
        int changeAnimation = 0;

        // Both lists are rebuilt from scratch on each refresh; populateCurrentItemList adds
        // nothing in this class, which gives an empty grid.
        currentItemList.clear();

        currentItemViewList.clear();

        this.populateCurrentItemList();

        // One null placeholder per item keeps the view list indexed in step with the item list.
        for(int i=0; i<currentItemList.size(); i++)
            currentItemViewList.add(null);
        if (lastVisiblePage<0)
            lastVisiblePage=0;
        // The float division rounds a partial page up: 9 items at 4 per page give ceil(2.25) = 3
        // pages where integer division would give 2, and no items give 0 pages.
        pageControl.setNumberOfPages(
                (int)Math.ceil((float)currentItemList.size() / itemsPerPage()));
        pageControl.setCurrentPage(lastVisiblePage);
        if (scrollView!=null) {
            // Passes this activity as adapter, starting at lastVisiblePage with changeAnimation 0,
            // then jumps to that page without animation.
            scrollView.setAdapter(this, lastVisiblePage, changeAnimation);
            scrollView.scrollToPage(lastVisiblePage, false);
        }    
    }

    public void playBackDidFinish()
    {
    }

    /**
     * Ticks every second after a one-second delay. Each call cancels any running Timer before
     * making a new one.
     */
    public void startCheckpointTimer()
    {
        stopCheckpointTimer();
        checkpointTimer = new Timer();

        // Starts after 1000 ms and repeats every 1000 ms on the Timer's own thread.
        checkpointTimer.scheduleAtFixedRate(new TimerTask() {
            // One Runnable per TimerTask, reused on every tick.
            Runnable task = new Runnable() {
                public void run() {
                    callCheckpoint();
                }
            };
            public void run() {
                // Hands each tick to the UI thread, so callCheckpoint runs there and not on the
                // Timer thread.
                AppBase.runOnUiThread(task);
            }
        }, 1000, 1000);
    }

    public void stopCheckpointTimer()
    {
        if (checkpointTimer != null) {
            checkpointTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so the field is cleared; a later stop
            // is then a no-op and start builds a new Timer.
            checkpointTimer=null;
        }
    }
    /**
     * Called once per tick on the UI thread; does nothing in this class.
     */
    public void callCheckpoint()
    {
    }

    public void didJumpIntoPage()
    {
        // Entering the page restarts the timer as onStart does; leaving stops it as onStop does.
        startCheckpointTimer();

        showTutorial = false;
    }

    public void didJumpOutOfPage()
    {
        stopCheckpointTimer();
    }

    public void play()
    {
        playButtonPressed();
    }

    public Class<?> getDefaultItemViewClass()
    {
        return(HomeItemView.class);
    }

    // S8ScrollView.Adapter
    public int rowsPerPage()
    {
        return 1;
    }

    public int itemsPerRow()
    {
        return 4;
    }

    public int itemsPerPage()
    {
        // 1 row of 4 items gives 4 items per page.
        return rowsPerPage()*itemsPerRow();
    }

    public float getItemWidth()
    {
        return HomeItemView.getItemWidth(this.getContext());
    }

    public float getItemHeight()
    {
        return HomeItemView.getItemHeight(this.getContext());
    }

    public float getHorizontalSpacing()
    {
        return 0;
    }

    public float getVerticalSpacing()
    {
        return 0;
    }

    public float getContentPaddingLeft()
    {
        return 0;
    }

    public float getContentPaddingRight()
    {
        // The only nonzero padding: 20 on the right edge of the content.
        return 20;
    }

    public float getContentPaddingTop()
    {
        return 0;
    }

    public float getContentPaddingBottom()
    {
        return 0;
    }

    public int getNumberOfItems()
    {
        return currentItemList.size();
    }

    public int currentPage()
    {
        // Returns 0 while there is no page control.
        return (pageControl==null)?0:pageControl.getCurrentPage();
    }

    public int getNumberOfPages()
    {
        return pageControl.getNumberOfPages();
    }

    public Class<? extends View> getItemViewClass(int index)
    {
        return getItemViewClass(currentItemList.get(index));
    }

    public Class<? extends View> getItemViewClass(Object item)
    {
        // Every item maps to HomeItemView whatever its value.
        Class<? extends View> cls = HomeItemView.class;
        return cls;
    }

    public void setupView(int index, View view)
    {
        // Views that are not Setupable get no data; a Setupable view gets the item at the same
        // index.
        if (view instanceof Setupable)
        {
            ((Setupable)view).setup(currentItemList.get(index));
        }
    }


    public void changePage(View sender)
    {
        // Only tagged ImageView senders are handled, and only while the scroll view exists.
        if (scrollView==null || !(sender instanceof ImageView))
            return;

        Object tagObj = sender.getTag();
        if(tagObj == null) return;
        String tag = tagObj.toString();
        // A tag of 1 scrolls back one page; any other number scrolls forward, both animated.
        if (Integer.valueOf(tag)==1)
            scrollView.scrollToPrevPage(true);
        else
            scrollView.scrollToNextPage(true);
    }

    // S8ScrollView.PageChangeListener
    public void onNumberOfPageChanged(int newNumberOfPages)
    {
        pageControl.setNumberOfPages(newNumberOfPages);
    }
    public void onCurrentPageChanged(int newCurrentPage, boolean human)
    {
        // The flag telling whether a person caused the change is dropped, so both paths update
        // alike.
        onCurrentPageChanged(newCurrentPage);
    }
    public void onCurrentPageChanged(int newCurrentPage)
    {
        pageControl.setCurrentPage(newCurrentPage);

        if (leftScrollArrow!=null) {
            // The left arrow hides on the first page and the right arrow on the last: with 3
            // pages, page 0 hides left and page 2 hides right, and a single page hides both.
            if (pageControl.getCurrentPage()==0)
                leftScrollArrow.setVisibility(View.INVISIBLE);
            else
                leftScrollArrow.setVisibility(View.VISIBLE);
        }

        if (rightScrollArrow!=null) {
            if (pageControl.getCurrentPage()==pageControl.getNumberOfPages()-1)
                rightScrollArrow.setVisibility(View.INVISIBLE);
            else
                rightScrollArrow.setVisibility(View.VISIBLE);
        }
    }

    public S8ScrollView.FillingOrder getScrollViewFillingOrder()
    {
        // Items fill down each column before moving to the next one.
        return(S8ScrollView.FillingOrder.ColumnFirst);
    }

    public void achievementButtonPressed()
    {
    }

    public void friendsButtonPressed()
    {
    }

    public void scoreButtonPressed()
    {
        AppBase.jumpToPage("ScoreActivity", 0, 0, AppBase.menuSlideInSound);
    }

    public void playButtonPressed()
    {
    }

    public void newsButtonPressed()
    {

    }

    public void settingButtonPressed()
    {
        AppBase.jumpToPage("SettingActivity", 0, 0, AppBase.menuSlideInSound);
    }

    public void storeButtonPressed()
    {

    }

    public void storm8ButtonPressed()
    {

        // Calls showMisaVikView, which does nothing in this class.
        showMisaVikView(true);
    }

    public void showMisaVikView(boolean show)
    {

    }

    public boolean isActive()
    {
        return active;
    }

    protected void onResume()
    {
        // active is set first, so isActive already returns true while super.onResume runs.
        active = true;
        super.onResume();

        if (initialized) {
            // onPause may have cleared the scroll view, so it is looked up again by id and given
            // its listener back.
            scrollView = (S8ScrollView)findViewById(R.id.scroll_view);
            if (scrollView != null) {
                scrollView.setHorizontalScrollBarEnabled(false);
                scrollView.setPageChangeListener(this);
            }
            // Asks the runtime to collect garbage on returning to this screen.
            System.gc();
        }
    }

    protected void onPause()
    {
        super.onPause();
        // When leaving for the game page, the scroll view loses its adapter and reference;
        // onResume finds it again.
        if (jumpingHomeToGameActivity) {
            clearScrollView();
        }
        active = false;
        if (!initialized)
            return;

    }

    protected void onStart()
    {
        super.onStart();
        // Each start clears the tutorial flag and starts the checkpoint timer, which onStop stops.
        showTutorial = false;

        startCheckpointTimer();
    }

    protected void onStop()
    {
        super.onStop();
        // The timer is stopped first, so no ticks land while the activity is stopped.
        stopCheckpointTimer();

        // gameStopped is only sent once the app has loaded, and not when another page of the app
        // was started over this one.
        if ( AppBase.hasLoaded && !isInternalActivityTransition() )
            GameController.instance().gameStopped();

        // Download state is saved on every stop, whether or not the app has loaded.
        DownloadManager.instance().save();
    }

    public void onBackPressed()
    {
        // Before initialize, or when ViewUtil does not consume the press, back exits the app.
        if (initialized && ViewUtil.handleBackPressed()) return;

        RootAppBase.instance().exit();
    }

    public void clearScrollView()
    {
        if (scrollView!=null) {
            // Detaches this activity as adapter before dropping the reference; later calls do
            // nothing until onResume looks the view up again.
            scrollView.setAdapter(null, 0 ,0);
            scrollView = null;
        }
    }

}
