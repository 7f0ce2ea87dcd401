/*
 * One item of a radial context menu: a frame layout that inflates its own layout, then fills its
 * labels and images from a StormHashMap of item data. setItemDataAndPopulateItem has to run before
 * a press can do anything, because buttonPressed reads the target, action and params from that
 * map. A touch-down on the action button plays a pop sound. The following click locks the shared
 * menu view's items, invokes the action on the target through ContextMenu with the params as
 * arguments, and then unlocks them.
 */
package com.belratix.app.contextmenuviews.radialcontextmenuview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ContextMenu;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.SoundEffect;
import com.belratix.casual.util.ImageUtilExtensions;

import java.util.ArrayList;

public class RadialContextMenuItemView extends FrameLayout {
	
	public ImageView buttonFrame;
	public ImageView tutorialArrow;
	/**
	 * This map is read by populateMenuItem, buttonPressed, setAction and isLeft. It stays null
	 * until setItemDataAndPopulateItem runs, and it is null again after dealloc.
	 */
	public StormHashMap itemData;
	/**
	 * While this is true, buttonPressed ignores clicks.
	 */
	public boolean locked;
	public boolean exclusiveTouch;
	private TextView titleLabel;
	private TextView detailsLabel;
	private TextView levelLabel;
	public ImageView actionButton;
	private ImageView glowImageView;
	private Button notifierButton;
	private ImageView progressImageView;
	public ImageView trophyImageView;
	
	public RadialContextMenuItemView(Context context) {
		super(context);
		// Inflation needs the context that super stores, so initOutlets has to come after it.
		initOutlets();
		this.locked = false;
	}

	protected void initOutlets() {

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the inflated views become children of this frame, so the
		// findViewById calls below find them.
		li.inflate(getLayout(), this, true);

		this.titleLabel = (TextView) findViewById(R.id.title_label);
		this.detailsLabel = (TextView) findViewById(R.id.details_label);
		this.levelLabel = (TextView) findViewById(R.id.level_label);
		this.notifierButton = (Button) findViewById(R.id.notifier_button);
		this.glowImageView = (ImageView) findViewById(R.id.glow_image_view);
		this.tutorialArrow = (ImageView) findViewById(R.id.tutorial_arrow);
		this.progressImageView = (ImageView) findViewById(R.id.progress_image_view);
		actionButton = (ImageView) findViewById(R.id.action_button);
		actionButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getActionMasked() == MotionEvent.ACTION_DOWN)) {
					buttonDown();
				}
				// Returning false leaves the touch unconsumed, so the click listener below still
				// fires when the finger lifts.
				return false;
			}

		});

		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonPressed();
			}
		});

		this.trophyImageView = (ImageView) findViewById(R.id.trophy_image_view);

	}


	private int getLayout() {
		return R.layout.radial_context_menu_item_view;
	}

	public int getItemHeight() {
		return 80;
	}

	public int getItemWidth() {
		return 75;
	}

	public void setItemDataAndPopulateItem(StormHashMap itemData) {
		this.itemData = itemData;
		populateMenuItem();
	}

	private void populateMenuItem() {
		this.exclusiveTouch = true;

		String title = itemData.getString("title");
		String details = itemData.getString("details");
		ImageUtilExtensions.itemThumbnailImageUrlWithFileName(itemData.getString("image"));
		String progressImage = itemData.getString("progress");
		// The strings are dereferenced below, so each of these keys must give a non-null value.
		String level = itemData.getString("level");

		setTitle(title);
		setDetails(details);
		setProgress(progressImage);
		this.setVisibility(VISIBLE);

		// Only the value "currentLevel" gets the glow. Its alpha rises from 0 to 1 over 500 ms,
		// falls back, and repeats without end.
		if (level.equals("currentLevel")) {
			glowImageView.setVisibility(VISIBLE);
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			glowImageView.startAnimation(anim);
		} else {
			glowImageView.setVisibility(INVISIBLE);
		}

		// Only the presence of this key matters; its value is never read.
		if (itemData.containsKey("trophyShown")) {
			trophyImageView.setVisibility(VISIBLE);
		} else {
			trophyImageView.setVisibility(INVISIBLE);
		}
	}

	public void buttonDown() {
		SoundEffect.play("bubble_menu_pop_1");
	}

	public void buttonPressed() {
		// This check also blocks presses made before item data is set or after dealloc has run.
		if (this.locked == false && itemData != null) {
			((RadialContextMenuView) ContextMenu.menu().menuView())
					.lockMenuItems();
			Object target = itemData.get("target");
			String action = itemData.getString("action");
			ArrayList<Object> params = (ArrayList<Object>) itemData
					.getArray("params");

			Object args[];
			// Any press that gets this far hides the tutorial hint.
			if (tutorialArrow != null) {
				tutorialArrow.setVisibility(INVISIBLE);
			}
			if (params != null) {
				// Params [a, b] become the arguments {a, b}, and a missing params list gives zero
				// arguments.
				args = params.toArray();
			} else {
				args = new Object[0]; // empty array
			}

			ContextMenu.invokeWithTarget(target, action, args);
			((RadialContextMenuView) ContextMenu.menu().menuView())
					.unlockMenuItems();
		}
	}

	public void setLevel(String level) {
		// Empty text hides the label instead of showing a blank one, and a null value would throw.
		// setNotifier, setDetails and setTitle follow the same pattern.
		if (level.length() == 0) {
			levelLabel.setVisibility(INVISIBLE);
		} else {
			levelLabel.setVisibility(VISIBLE);
			levelLabel.setText(level);
		}
	}

	public void setNotifier(String notifier) {
		if (notifier.length() == 0) {
			notifierButton.setVisibility(INVISIBLE);
		} else {
			notifierButton.setVisibility(VISIBLE);
			notifierButton.setText(notifier);
		}
	}

	public void setDetails(String details) {
		if (details.length() == 0) {
			detailsLabel.setVisibility(INVISIBLE);
		} else {
			detailsLabel.setVisibility(VISIBLE);
			detailsLabel.setText(details);
		}
	}

	public void setTitle(String title) {
		if (title.length() == 0) {
			titleLabel.setVisibility(INVISIBLE);
		} else {
			titleLabel.setVisibility(VISIBLE);
			titleLabel.setText(title);
		}
	}

	public void setButtonImageName(String newImageName) {
	}

	public void setButtonImageURL(String imageURL) {
	}

	public void setProgress(String newImageName) {
		if (newImageName.length() == 0) {
			progressImageView.setVisibility(INVISIBLE);
		} else {
			// strip the file extension to get the drawable name
			String newImageNameFull = newImageName.substring(0,
					newImageName.lastIndexOf("."));
			progressImageView.setVisibility(VISIBLE);
			progressImageView.setImageResource(ResourceHelper.getDrawable(newImageNameFull));
		}
	}

	public void setButtonScale(String scaleXY) {
	}

	protected void animationDidStart(Animation anim) {
	}

	protected void animationDidStop(Animation animation, boolean finished) {
	}

	public void setAction(String action) {
		// The new action takes effect on the next press; this throws if item data has not been
		// set.
		itemData.put("action", action);
	}

	public boolean isLeft() {
		// Any value other than exactly "left", including a different letter case, counts as not
		// left.
		return itemData.getString("position").equals("left");
	}

	protected void dealloc() {

		// Once itemData is null, buttonPressed ignores presses, while setAction and isLeft would
		// throw.
		if (itemData != null) {
			itemData.clear();
			itemData = null;
		}
	}

}
