/*
 * Shows a promotion entry button that opens an overlay menu of promoted apps, carries a badge with
 * a notification count, and plays an image animation configured in the ads "menu" dictionary. init
 * inflates the layout and wires the tap, then setupButton registers a game-loop timer that calls
 * animate(0); animate shows one frame at a time and chains one timer per frame.
 * showPromotionButton, also reached through refresh, decides visibility from the ad list, recounts
 * the badge and removes the timer when hidden. A tap disables this view until the menu's slide-out
 * ends, and the menu is rebuilt on each opening after it closes.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;

import java.util.List;

public class PromotionButtonView extends FrameLayout implements Refreshable
{
	protected Button promotionNotificationButton;
	public S8ImageView promotionImageView;
	protected Button promotionButton;
	protected PromotionMenuView promotionMenuView;
	/**
	 * This holds the last visibility decided by showPromotionButton. refresh re-applies it, so a
	 * button hidden for lack of ads stays hidden across refreshes until showPromotionButton(true)
	 * is called again.
	 */
	protected boolean wasStorm8ButtonShown;
	protected int notificationCount;

	/**
	 * This is the ad list counted last time; it is compared by reference, so the badge is
	 * recounted only when a different list object arrives.
	 */
	private List<PromotionAdMenuItem> cachedApps;

	private static final String timerNameForRepeating = "PromotionButtonView.animate()";
	/**
	 * The animate(0) timer is registered under this name and removed by it in showPromotionButton;
	 * per-frame timers use the other name.
	 */
	private static final String timerNameForStarting = "PromotionButtonView.setupButton()";
	GameLoopTimerSelector animateTimer;

	public PromotionButtonView(Context context)
	{
		super(context);
		this.init();
	}

	public PromotionButtonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init();
	}

	protected void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.promotion_button_view, this, true);

		promotionNotificationButton = (Button) findViewById(R.id.promotion_notification_button);
		promotionImageView = (S8ImageView) findViewById(R.id.promotion_image_view);
		promotionButton = (Button) findViewById(R.id.promotion_button);

		promotionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				promotionButtonTapped(v);
			}
		});

		// start the animation timer here
		setupButton();
	}

	private void setupButton() {
		try {
			Integer delay = (Integer)
					RootGameContext.instance().ads.getDictionary("menu").getInt("animationRepeatDelay");
			// A delay of zero or less, or any failure such as a missing menu dictionary, leaves
			// animateTimer null; showPromotionButton then registers the timer once the button is
			// shown.
			if (delay > 0) {
				animateTimer = GameLoopTimerSelector.timerSelector(timerNameForStarting,
						new Runnable() { public void run() { animate(0); }
				}, (double) delay, (double) delay, true);
				GameController.instance().addGameLoopTimerSelector(animateTimer);
			}
		} catch(Exception e) {
			// No 'menu' dictionary, that's fine...
		}
	}

	/**
	 * Example with three frames and nextFrameInterval 0.2: animate(0), animate(1) and animate(2)
	 * each show a frame URL and schedule the next index, while animate(3) restores the bundled
	 * drawable and schedules nothing. An interval of zero or less stops on the first frame shown.
	 */
	public void animate(int currentFrame) {
		boolean isHighEndDevice =
				ConfigManager.instance().boolValue("IS_HIGH_END_DEVICE");
		try {
			// Has high-animation graphics capabilities...
			if (!isHighEndDevice)
				return;

			StormHashMap config = RootGameContext.instance().ads.getDictionary("menu");
			List<?> animationFrames = config.getArray("animationFrames");
			if(currentFrame >= animationFrames.size()) {
				promotionImageView.setImageResource(R.drawable.crosspromo_storm8_button);
			} else {
				String imageUrl = (String) animationFrames.get(currentFrame);
				promotionImageView.setImageUrl(imageUrl);

				// Start the next animation frame if explicitly present. Otherwise,
				// the animation loop will stop here.
				float delay = config.getFloat("nextFrameInterval");
				if(delay > 0) {
					final int nextFrame = currentFrame + 1;
					GameController.instance().addGameLoopTimerSelector(
							GameLoopTimerSelector.timerSelector(timerNameForRepeating,
										new Runnable() { public void run() { animate(nextFrame); }}, (double)delay, 0.0, true));
				}
			}
		} catch (Exception e) {
			// No 'menu' dictionary, that's fine...
		}
	}


	public void refresh()
	{
		showPromotionButton(wasStorm8ButtonShown);
	}

	public synchronized void promotionButtonTapped(View sender)
	{
		// The enabled flag stops a second tap from opening the menu twice; it is set back to true
		// only when the animated close of the menu ends.
		if (isEnabled())
		{
			setEnabled(false);
			showPromotionMenu(true, true);
		}
	}

	public void showPromotionMenu(boolean show, boolean animated)
	{
		if (show)
		{
			// The menu is created lazily and dropped after each close, and refresh reloads its ad
			// list before it is shown.
			if (promotionMenuView == null)
			{
				promotionMenuView = new PromotionMenuView(getContext(), this);
			}

			promotionMenuView.refresh();
			ViewUtil.showOverlay(promotionMenuView);
		}

		if (animated)
		{
			if (show)
			{
				Animation slideDownAnim = AnimationUtils.loadAnimation(getContext(),
						R.anim.promotion_slide_down);

				slideDownAnim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Re-enables the menu's close button, which closeButtonPressed disables,
						// once the slide-in has finished.
						promotionMenuView.closeButton.setEnabled(true);
					}
				});

				promotionMenuView.setAnimation(slideDownAnim);
			}
			else
			{
				Animation slideUpOutAnim = AnimationUtils.loadAnimation(getContext(),
						R.anim.promotion_slide_up_out);

				slideUpOutAnim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Cleanup is posted to the UI thread: it hides the overlay, re-enables
						// this button, releases drawables and drops the menu so the next show
						// builds a new one.
						RootAppBase.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ViewUtil.hideOverlay(promotionMenuView);
								setEnabled(true);
								S8ActivityBase.unbindDrawables(promotionMenuView);
								promotionMenuView = null;
								System.gc();
							}
						});

					}
				});

				promotionMenuView.setAnimation(slideUpOutAnim);
			}
		} else if (!show)
		{
			if (promotionMenuView != null)
			{
				ViewUtil.hideOverlay(promotionMenuView);
				promotionMenuView = null;
			}
		}
	}

	public void showPromotionButton(boolean show)
	{
		List<PromotionAdMenuItem> apps;

		// Check whether we want to show the button.
		try
		{
			RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue(
					"GameContext");
			apps = (List<PromotionAdMenuItem>) gameContext.ads.getDictionary("menu").get("ads");
			// An empty list, or any exception while reading it such as a missing game context or
			// menu dictionary, forces the button hidden.
			if (apps.size() == 0)
			{
				show = false;
			}
		}
		catch (Exception e)
		{
			apps = null;
			show = false;
		}

		wasStorm8ButtonShown = show;

		boolean showNotification = false;

		if (show)
		{
			if (animateTimer == null) {
				Integer delay = (Integer)
						RootGameContext.instance().ads.getDictionary("menu").getInt("animationRepeatDelay");
				animateTimer = GameLoopTimerSelector.timerSelector(timerNameForStarting,
						new Runnable() { public void run() { animate(0); }
						}, (double) delay, (double) delay, true);
				GameController.instance().addGameLoopTimerSelector(animateTimer);
			}
			// Only recount the notifications when the ad list has changed
			if (cachedApps != apps)
			{
				cachedApps = apps;
				int notiCount = 0;

				if (cachedApps != null)
				{
					for (PromotionAdMenuItem a : cachedApps)
					{
						if (a.launchable())
						{
							// Example: launchable items with bubbles of 1 and 2, plus a
							// non-launchable one with 5, give a count of 3.
							notiCount += a.notificationBubble;
						}
					}
				}

				notificationCount = notiCount;

				// Text is only updated for a positive count; with zero the badge is made invisible
				// below, so stale text is never seen.
				if (notiCount > 0)
				{
					promotionNotificationButton.setText(String.valueOf(notiCount));
				}
			}

			showNotification = notificationCount > 0;
		}
		else
		{
			// We want to remove any animated updates that this button might be making to its image
			GameController.instance().removeGameLoopTimerSelector(timerNameForStarting);
			animateTimer = null;
		}

		promotionNotificationButton.setVisibility(showNotification ? VISIBLE :
				INVISIBLE);

		setVisibility(show ? VISIBLE : INVISIBLE);

		if (promotionMenuView != null)
		{
			// An open menu follows the button's visibility.
			promotionMenuView.setVisibility(show ? VISIBLE : INVISIBLE);
		}
	}
}
