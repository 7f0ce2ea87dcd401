/*
 * Help screen paged through ScrollActivityBase. onCreate sets a 298 by 204 default page size, sets
 * HomeActivity as the back target and refreshes the UI. scrollToPage and refreshUI show or hide
 * the scroll arrows and the back and play buttons, based on the current page and on HomeActivity's
 * showTutorial flag. The play button asks a HomeActivity instance to play and then releases that
 * instance.
 */
package com.belratix.casual.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belratix.app.activity.HomeActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.casual.controllers.AppBase;

public class HelpActivityBase extends ScrollActivityBase {
    protected Button backButton;
    protected Button playButton;
    protected View itemsView;
    protected ImageView borderImage;

    String onBackPageName;

    int pageWidth;
    int pageHeight;

    @Override
    public void onCreate() {
        super.onCreate();

        pageWidth = 298;
        pageHeight = 204;

        defaultPageWidth = pageWidth;
        defaultPageHeight = pageHeight;
            
        onBackPageName = "HomeActivity";
        
        refreshUI();
    }

    public void loadData() {
        String itemFormat = "Help-Info%d";
        int tutorialVersion = GameContext.instance().appConstants.tutorialVersion;

        String itemID = String.format(itemFormat, tutorialVersion);

        // pageCount is taken from itemList's size when loadData runs.
        pageCount = itemList.size();
        defaultKey = "imageKey";
    }

    protected void backButtonPressed() {
        dismissed();
    }

    protected void dismissed() {
        AppBase.jumpToPage(onBackPageName, 0, 0, 0);
    }

    protected void playButtonPressed() {
        HomeActivity homeActivity = S8Activity.instance(HomeActivity.class);
        homeActivity.play();

        // The instance is released after play so this screen does not keep holding it.
        S8Activity.releaseInstance(homeActivity);        
    }

    public boolean isFullScreen() {
        return true;
    }

    public void scrollToPage(int page, boolean animated) {
        // Reads pageControl's current page, not the page argument. With 3 pages, page 0 hides the
        // left arrow, page 2 hides the right arrow and page 1 shows both; refreshUI may then hide
        // them again.
        leftScrollArrow.setVisibility((pageControl.getCurrentPage() == 0) ? View.INVISIBLE : View.VISIBLE);
        rightScrollArrow.setVisibility((pageControl.getCurrentPage() == (pageCount - 1)) ? View.INVISIBLE : View.VISIBLE);
        
        refreshUI();
    }

    public void refreshUI() {
        // CallCenter.get returns an Object that is cast to Boolean and unboxed.
        boolean inTutorial = (Boolean) CallCenter.get("HomeActivity", "showTutorial");
        boolean onFirstPage = (pageControl.getCurrentPage() == 0) ? true : false;
        // With a single page, onFirstPage and onLastPage are both true, so both arrows are hidden.
        boolean onLastPage = (pageControl.getCurrentPage() == (pageCount - 1)) ? true : false;
        // Arrows and the back button are only ever hidden here; scrollToPage shows the arrows again.
        if (onFirstPage || inTutorial) {
            leftScrollArrow.setVisibility(View.INVISIBLE);
        }
        if (onLastPage) {
            rightScrollArrow.setVisibility(View.INVISIBLE);
        }
        if (inTutorial) {
            backButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(onLastPage ? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    @Override
    public void refresh() {
        // The page is reset first because scrollToPage and refreshUI read the current page from
        // pageControl.
        pageControl.setCurrentPage(0);
        scrollToPage(0, false);
        refreshUI();
    }
}
