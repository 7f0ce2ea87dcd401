/*
 * Shows a context menu whose item views sit on a circular arc around a center view and pop in with
 * animations. `displayMenuItems` builds one `RadialContextMenuItemView` per menu-item map into
 * `currentItemViews` and starts the animation sequence. `positionNewItemViews` places each visible
 * item using the center view's margins, the angle range, the radius and the screen density. The
 * sequence is a small state machine held in `animationStep`: scale out the existing children,
 * scale them out instantly, then re-add and pop in the new items. Subviews report progress through
 * `setAnimationActive` and `setAnimationInactive`, and the next step runs only once the
 * `viewsBusyAnimating` set empties. `setViewSize` must run before `beginAnimationSequence` does
 * anything, which `displayMenuItems` ensures by calling it first.
 */
package com.belratix.app.contextmenuviews.radialcontextmenuview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ContextMenuInterface;
import com.belratix.casual.controllers.AppBase;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Size;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RadialContextMenuView extends ContextMenuInterface {
	// Keeps track of the available sub views
	private ArrayList<RadialContextMenuItemView> currentItemViews;

	// timing of animation
	private float animationDuration;

	/**
	 * True while a sequence is running; `displayMenuItems` and `resetMenuItems` pass it as the
	 * interrupt flag, so a call made mid-sequence stops and removes the children instead of
	 * scaling them down.
	 */
	public boolean inAnimationSequence;
	/**
	 * Copied once when the layout is inflated; every item offset is measured from its left and top
	 * margins, so later changes to the center view's layout params are not seen.
	 */
	RelativeLayout.LayoutParams centerParams;
	public View menuNameView;
	public TextView  menuNameLabel;
	public RelativeLayout itemContainer;
	private View centerView;
	/**
	 * Screen density used to turn the item sizes and radius offsets, which are in
	 * density-independent units, into pixels when positioning.
	 */
	float scale = AppBase.instance().getResources().getDisplayMetrics().density;

	// circle layout attributes
	private float circleOriginX;
	private float circleOriginY;
	/**
	 * Angles are in degrees; the default 0 to 360 is a whole circle, which changes how the step
	 * between items is divided.
	 */
	private float startAngle;
	private float endAngle;
	/**
	 * In density-independent units; it is multiplied by `scale` at layout time.
	 */
	private float menuRadius;
	/**
	 * When true, placement starts at `endAngle` and steps backwards.
	 */
	private boolean clockwise;

	// keep track of subviews
	private int numLeftSideViews;
	private int numRightSideViews;
	private int numLeftSideViewsVisible;
	private int numRightSideViewsVisible;

	// To track animation status
	public enum AnimationStep {
		kNone,
		kScaleDownExistingSubviews,
		kScaleDownCurrentViewsInstantly,
		kScaleUpSubviews,
		kScaleDownSubviews,
		kReset
	}

	// Keeps track of where we are in the animation sequence
	private AnimationStep animationStep;

	private StormHashMap animationSettings;
	/**
	 * Being a set, a key added twice is held once and is cleared by a single removal.
	 */
	private HashSet<String> viewsBusyAnimating; // keys of the views that are
	// still animating, used to
	// sequence the animation steps
	private boolean viewSizeSet;
	private Size itemViewSize;



	// Constructor
	public RadialContextMenuView(Context context) {
		// `initOutlets` runs before the fields below are set, so it may only touch the inflated
		// views.
		super(context);
		initOutlets();
		currentItemViews = new ArrayList<RadialContextMenuItemView>();
		viewSizeSet = false;
		animationStep = AnimationStep.kNone;
		viewsBusyAnimating = new HashSet<String>();
		numLeftSideViews = 0;
		animationDuration = 0.25f;
		circleOriginX = -1;
		circleOriginY = -1;
		startAngle = 0;
		endAngle = 360;
		float adjustment;
		// orientations 3 and 4 are landscape
		if (ScreenMetrics.orientation == 3 || ScreenMetrics.orientation == 4)
			adjustment = (float) ScreenMetrics.orientedWidth() / 480f;
		else
			adjustment = (float) ScreenMetrics.orientedWidth() / 320f;  // default is portrait

		// Scales the radius to screen width, for example 640 pixels wide in portrait gives an
		// adjustment of 2 and a radius of 200; 960 wide in landscape gives the same.
		menuRadius = 100 * adjustment;
		clockwise = false;
		this.scaleMenu();

	}

	private int getLayout() {
		return R.layout.radial_context_menu_view;
	}

	protected void initOutlets() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the layout's children its own, which the `findViewById`
		// lookups below rely on.
		inflater.inflate(getLayout(), this, true);

		itemContainer = (RelativeLayout) findViewById(R.id.item_container);
		centerView = findViewById(R.id.centerView);
		menuNameView = findViewById(R.id.menu_name_view);
		menuNameLabel = (TextView) findViewById(R.id.menu_name_label);
		centerParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)centerView.getLayoutParams());

	}

	// Animate and display the new menu items
	@Override
	public void displayMenuItems(ArrayList<StormHashMap> menuItems) {
		// kick off the sequence
		setViewSize();
		// Order matters: `setViewSize` sets the flag that lets `beginAnimationSequence` proceed,
		// and the item views must exist before `scaleUpSubviews` adds them.
		setVisibility(View.VISIBLE);
		populateNewItemViews(menuItems);
		beginAnimationSequence(inAnimationSequence);

		//Orientation adjust
		ScreenMetrics.adjustViewGroup(this);
	}

	// Populate the new item views
	private void populateNewItemViews(List<StormHashMap> menuItems) {
		// Old item views are released before new ones are built, so no item views from an earlier
		// menu are left in `currentItemViews`.
		clearItemViews();
		numLeftSideViews = 0;
		for (int i = 0; i < menuItems.size(); i++) {
			StormHashMap menuItem = menuItems.get(i);
			RadialContextMenuItemView itemView = new RadialContextMenuItemView(getContext());
			itemView.setItemDataAndPopulateItem(menuItem);
			currentItemViews.add(itemView);
			// see if this needs to be on the left side
			if (menuItem.getString("position").equals("left"))
				numLeftSideViews++;
		}
	}

	private void positionNewItemViews() {
		// Refreshes the side counts from each item's `isLeft`, which may differ from the
		// "position" string counted at population time.
		calculateSubviews();
		int count = currentItemViews.size();

		// setup angle in radian for item view position
		float diffAngle = endAngle - startAngle;
		// The step is the arc divided by one less than the total item count, hidden items
		// included, or by the full count when the arc is a whole circle, so the last item does
		// not land on the first. With 0 to 180 degrees and 3 items, the step is 90 degrees. With a single item
		// this divides by zero, giving an infinite step, but that step is only added after the one
		// item is placed.
		float stepFraction = 1.0f / (float) (Math.abs(diffAngle) >= 360 ? count : count-1);
		float transformedAngle = diffAngle * stepFraction;
		float angleStepRadian = (float) ((clockwise ? -transformedAngle : transformedAngle) * Math.PI / 180);
		// `staticOffset` of -90 shifts the start. With startAngle 0, radius 100, scale 2, items 60
		// units square and center margins of 300, the first item gets newX = 300 - (30 + 0) * 2 =
		// 240 and newY = 300 - (30 - 100) * 2 = 440, below the center point.
		float currentAngle = (float) (((clockwise ? this.endAngle : this.startAngle) + staticOffset)
				* Math.PI / 180);

		// Place each visible item view around the circle
		for (int i = 0; i < count; i++) {
			RadialContextMenuItemView itemView = currentItemViews.get(i);
			// Hidden items still count toward the step but do not advance the angle. With 3 items
			// over 0 to 180 degrees and the middle one hidden, the others sit at 0 and 90 degrees
			// and 180 is left empty.
			if (itemView.getVisibility() == View.VISIBLE)
			{
				// The copied size is overwritten below; only the margins serve as a starting
				// point.
				RelativeLayout.LayoutParams pairParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) centerParams); // Copy the margins of the center view

				// Offset the item from the center by the radius
				int newX =  ((int)(centerParams.leftMargin - (itemView.getItemWidth()/2 + Math.cos(currentAngle)*menuRadius)*scale));
				int newY =  ((int)(centerParams.topMargin - (itemView.getItemHeight()/2 + Math.sin(currentAngle)*menuRadius)*scale));

				pairParams.height = (int)(itemView.getItemHeight()*scale);
				pairParams.width = (int)(itemView.getItemWidth()*scale);
				pairParams.setMargins(newX, newY, 0, 0);

				itemView.setLayoutParams(pairParams);

				// Advance to the angle of the next item
				currentAngle += angleStepRadian;
			}
		}
	}

	private void calculateSubviews() {
		numLeftSideViews = 0;
		numLeftSideViewsVisible = 0;
		numRightSideViews = 0;
		numRightSideViewsVisible = 0;

		Iterator<RadialContextMenuItemView> iterator = currentItemViews.iterator();
		RadialContextMenuItemView itemView;

		while (iterator.hasNext()) {
			itemView = iterator.next();
			if (itemView.isLeft()) {
				numLeftSideViews++;
				if (itemView.getVisibility() == View.VISIBLE)
					numLeftSideViewsVisible++;
			} else {
				numRightSideViews++;
				if (itemView.getVisibility() == View.VISIBLE)
					numRightSideViewsVisible++;
			}
		}
	}

	private RadialContextMenuItemView viewForMenuItem(StormHashMap menuItem) {
		return viewForMenuItemKey(menuItem.getString("id"));
	}

	/**
	 * Linear search on each item's "id"; with duplicate ids the first match wins, and an unknown
	 * key returns null.
	 */
	private RadialContextMenuItemView viewForMenuItemKey(String key) {
		if (currentItemViews != null) {
			Iterator<RadialContextMenuItemView> iterator = currentItemViews.iterator();
			RadialContextMenuItemView itemView;
			while (iterator.hasNext()) {
				itemView = iterator.next();
				if (itemView.itemData.getString("id").equals(key)) {
					return itemView;
				}
			}
		}
		return null;
	}

	@Override
	public void hideMenuItem(StormHashMap menuItem) {
		if (menuItem != null) {
			if (this.viewForMenuItem(menuItem) != null) {
				// Using `GONE` and then repositioning closes the remaining visible items up along
				// the arc.
				viewForMenuItem(menuItem).setVisibility(View.GONE);
			}
			this.positionNewItemViews();
		}
	}

	@Override
	public void showMenuItem(StormHashMap menuItem) {
		this.viewForMenuItem(menuItem).setVisibility(View.VISIBLE);
		// Repositioning gives the shown item its slot back among the visible items.
		this.positionNewItemViews();
	}

	@Override
	public void disableMenuItem(StormHashMap menuItem) {
		RadialContextMenuItemView bottomContextMenuItemView = this
				.viewForMenuItem(menuItem);
		if (bottomContextMenuItemView != null) {
			if (bottomContextMenuItemView.actionButton != null) {
				bottomContextMenuItemView.actionButton.setEnabled(false);
				// Half of the 255 that `enableMenuItem` restores.
				bottomContextMenuItemView.actionButton.setAlpha(127);
			}
			if (bottomContextMenuItemView.tutorialArrow != null)
				bottomContextMenuItemView.tutorialArrow.setVisibility(View.INVISIBLE);
		}
	}

	// arrows over menu items are not shown in this menu
	private void showArrowOverMenuItem(RadialContextMenuItemView menuItemView) {

	}

	@Override
	public void enableMenuItem(StormHashMap menuItem) {
		if (this.viewForMenuItem(menuItem) != null) {
			this.viewForMenuItem(menuItem).actionButton.setEnabled(true);
			this.viewForMenuItem(menuItem).actionButton.setAlpha(255);
		}
	}

	@Override
	public void resetMenuItems(boolean animated) {
		// The `animated` argument is not read; every reset restarts the sequence the same way.
		this.beginAnimationSequence( inAnimationSequence );
	}

	protected boolean pointInside(CGPoint point, View event) {
		return false;
	}

	@Override
	public void setAttribute(String attr, Object value, String key) {
		// menu specific attributes
		if(key == null){
			// A null key selects menu-wide attributes, whose values are cast to `Number`; any
			// other attribute name with a null key matches no item and is ignored.
			if (attr.equals("circleOriginX")) {
				this.circleOriginX = ((Number) value).floatValue();
				return;
			} else if (attr.equals("circleOriginY")) {
				this.circleOriginY = ((Number) value).floatValue();
				return;
			} else if (attr.equals("startAngle")) {
				this.startAngle = ((Number) value).floatValue();
				return;
			} else if (attr.equals("endAngle")) {
				this.endAngle = ((Number) value).floatValue();
				return;
			} else if (attr.equals("menuRadius")) {
				this.menuRadius = ((Number) value).floatValue();
				return;
			} else if (attr.equals("clockwise")) {
				// Null or zero means counterclockwise; any other number, such as 1 or -1, means
				// clockwise.
				if (value == null || ((Number) value).floatValue() == 0.0f)
					this.clockwise = false;
				else
					this.clockwise = true;
				return;
			}
		}

		// item specific attributes, looked up by the item's key
		RadialContextMenuItemView menuItemView = this.viewForMenuItemKey(key);
		// Attributes for an unknown key are dropped; item attribute values are cast to `String`.
		if (menuItemView != null) {
			// common button attributes
			if (attr.equals("notifier"))
				menuItemView.setNotifier((String) value);
			else if (attr.equals("details"))
				menuItemView.setDetails((String) value);
			else if (attr.equals("title"))
				menuItemView.setTitle((String) value);
			else if (attr.equals("progress"))
				menuItemView.setProgress((String) value);
			else if (attr.equals("level"))
				menuItemView.setLevel((String) value);
			else if (attr.equals("buttonImageName"))
				menuItemView.setButtonImageName((String) value);
			else if (attr.equals("buttonImageUrl"))
				menuItemView.setButtonImageURL((String) value);
			else if (attr.equals("action"))
				menuItemView.setAction((String) value);
			else if (attr.equals("scaleButton"))
				menuItemView.setButtonScale((String) value);
			else if (attr.equals("bounceArrow")) {
				String stringValue = (String) value;
				// Only the string "visible" acts, and it calls `showArrowOverMenuItem`, which has
				// no body here.
				if (stringValue.equals("visible"))
					this.showArrowOverMenuItem(menuItemView);
			}

		}
	}

	@Override
	public Object attribute(String attr, String key) {
		// Reads a public field of the item view named by `attr` through reflection; any failure,
		// including a key that finds no item, is printed and gives null.
		RadialContextMenuItemView menuItemView = this.viewForMenuItemKey(key);
		Object ret = null;
		try {
			Field field = menuItemView.getClass().getField(
					attr);
			ret = field.get(menuItemView);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	protected boolean allowIPadScaling() {
		return false;
	}

	/**
	 * After this, `viewsBusyAnimating` is null, so no further animation callbacks may arrive.
	 */
	public void dealloc() {
		if (animationSettings != null) {
			animationSettings.clear();
			animationSettings = null;
		}

		clearItemViews();

		if (viewsBusyAnimating != null) {
			viewsBusyAnimating.clear();
			viewsBusyAnimating = null;
		}
	}

	private void setHidden(boolean b) {
		this.setVisibility((b) ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void hide() {
		// Hides first, starts the pop-out on the current children, then immediately releases the
		// item views and empties the container.
		this.setHidden(true);
		scaleDownSubviews();
		clearItemViews();
		itemContainer.removeAllViews();
	}

	@Override
	public void show() {
		this.setHidden(false);
	}

	@Override
	public boolean isHidden() {
		// Both `INVISIBLE` and `GONE` count as hidden.
		return !(this.getVisibility() == View.VISIBLE);
	}

	private void scaleMenu() {
		return;
	}

	public void detectOrientation()
	{
	}

	private void setViewSize(){

		// create dummy view for measurement.
		RadialContextMenuItemView resv = new RadialContextMenuItemView(this.getContext());
		// A throwaway item view is built only to read its default item size.
		itemViewSize = new Size(resv.getItemWidth(), resv.getItemHeight());
		viewSizeSet = true;
	}

	@Override
	public ArrayList getCurrentItemViews() {
		return currentItemViews;
	}

	private void beginAnimationSequence(boolean interrupt) {
		// Does nothing until `setViewSize` has run at least once.
		if(viewSizeSet){
			inAnimationSequence = true;
			// an interrupted sequence stops the running animations instead
			if (interrupt) {
				stopAllAnimations();
			} else {
				scaleDownExistingSubviews();
			}
		}
	}

	private void scaleDownExistingSubviews() {
		animationStep = AnimationStep.kScaleDownExistingSubviews;
		// With no children, the sequence skips ahead at once. On a first display both checks find
		// an empty container and the chain reaches `scaleUpSubviews` within this same call.
		if (itemContainer.getChildCount() == 0) {
			scaleDownNewViewsInstantly();
		} else {
			RadialContextMenuItemView existingItem;
			for (int i = 0; i < itemContainer.getChildCount(); i++) {
				existingItem = (RadialContextMenuItemView) itemContainer.getChildAt(i);
				RadialContextMenuAnimation.scaleOut(existingItem, 0, 0);
			}
		}
	}

	private void scaleDownNewViewsInstantly() {
		// After these children are scaled out, the next `setAnimationInactive` that empties the
		// busy set moves on to `scaleUpSubviews`.
		this.animationStep = AnimationStep.kScaleDownCurrentViewsInstantly;

		if (itemContainer.getChildCount() == 0) {
			scaleUpSubviews();
		} else {
			// Set size to very small in a pop-out animation
			RadialContextMenuItemView existingItem;
			for (int i = 0; i < itemContainer.getChildCount(); i++) {
				existingItem = (RadialContextMenuItemView) itemContainer.getChildAt(i);
				RadialContextMenuAnimation.scaleOut(existingItem, 0, 0);
			}
		}
	}

	/**
	 * Reassigned for each item; the listener below copies the current value into its own field
	 * when it is created, so each item keeps its own drift animation.
	 */
	private TranslateAnimation translateAnim;

	private void scaleUpSubviews() {
		animationStep = AnimationStep.kScaleUpSubviews;
		inAnimationSequence = true;
		float magnitude;
		float duration;

		// The container is emptied before the new items are positioned and added, so only the
		// current items are shown.
		itemContainer.removeAllViews();
		positionNewItemViews();

		Iterator<RadialContextMenuItemView> iterator = currentItemViews.iterator();
		while (iterator.hasNext()) {
			RadialContextMenuItemView itemView = iterator.next();
			itemContainer.addView(itemView);
		}

		if (itemContainer.getChildCount() == 0) {
			// With no items the sequence ends here instead of waiting for callbacks.
			finishAnimationSequence();
		} else {
			// Pop each item in, then let it drift back and forth
			int counter = 0;
			for (int i = 0; i < itemContainer.getChildCount(); i++) {
				RadialContextMenuItemView itemView = (RadialContextMenuItemView) itemContainer.getChildAt(i);
				counter++;
				Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_pop_in);
				fadeAnimation.setDuration((int) (animationDuration * 1000));
				// Each pop-in lasts 250 ms and starts 100 ms after the previous one: item 1 at 100
				// ms, item 2 at 200 ms, and so on.
				fadeAnimation.setStartOffset(counter * 100);
				final View tmpItemView = itemView;

				// The drift grows with each item. With a `SCALING_FACTOR` of 1, items 1 to 3 get
				// magnitudes 0.45, 0.5 and 0.55 and durations of 0.8, 0.9 and 1.0 seconds. The
				// config value is cast to `Float`.
				magnitude = 0.4f
						+ (Float) ConfigManager.instance().getValue("SCALING_FACTOR") * (counter * 0.05f);
				duration = 0.7f + .1f * counter;

				// The arguments are fromX, toX, fromY and toY in pixels. With magnitude 0.45, x
				// moves from -0.9 to 0.72 and y from -0.9 to 0.9, reversing forever.
				translateAnim = new TranslateAnimation(-2.0f * magnitude, 1.6f * magnitude, -2.0f * magnitude,
						2.0f * magnitude);
				translateAnim.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
						android.R.anim.accelerate_decelerate_interpolator));
				translateAnim.setDuration((int) (duration * 1000));
				translateAnim.setRepeatCount(Animation.INFINITE);
				translateAnim.setRepeatMode(Animation.REVERSE);

				fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
					Animation nextAnim = translateAnim;
					View currentView = tmpItemView;

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The endless drift starts only after the item's pop-in finishes.
						currentView.startAnimation(nextAnim);
					}
				});
				itemView.startAnimation(fadeAnimation);
			}
		}
	}

	// just does generic 'pop out', does not remove the view post transforms
	protected void scaleDownSubviews() {
		animationStep = AnimationStep.kScaleDownSubviews;
		inAnimationSequence = true;

		// With no children nothing will call back, so everything is cleared at once.
		if (itemContainer.getChildCount() == 0) {
			clearAllAnimations();
		} else {
			// Scale down each subview to size 0 with a staggered delay
			int counter = 0;

			for (int i = 0; i < itemContainer.getChildCount(); i++) {
				RadialContextMenuItemView itemView = (RadialContextMenuItemView) itemContainer
						.getChildAt(i);
				counter++;
				// The delay grows by 0.05 per item: 0.05, 0.10, 0.15.
				RadialContextMenuAnimation.scalePopOut(itemView, animationDuration, (counter * .05f));
			}
		}
	}

	// FINISH
	private void finishAnimationSequence() {
		inAnimationSequence = false;
		animationStep = AnimationStep.kNone;
	}

	// just when subviews begin any animation
	public void setAnimationActive(String key) {
		viewsBusyAnimating.add(key);
	}

	// just when subviews are done with any animation
	public void setAnimationInactive(String key) {
		viewsBusyAnimating.remove(key);
		// move on only once no subview is still animating
		if (viewsBusyAnimating.size() == 0) {
			// If the set is already empty, even a key that was never added triggers the next step.
			performNextAnimationSequenceStep();
		}
	}

	public void setAnimationStop(String key) {
		viewsBusyAnimating.remove(key);
		// clear only once no subview is still animating
		if (viewsBusyAnimating.size() == 0) {
			clearAllAnimations();
		}
	}

	private void performNextAnimationSequenceStep() {
		// state machine from moving from one 'high level' state to the next
		if (animationStep == AnimationStep.kNone) {
			// `kNone` is left by `stopAllAnimations`, so a callback after an interruption resumes
			// at the instant scale-down, the same as after the existing views shrink.
			scaleDownNewViewsInstantly();
		} else if (animationStep == AnimationStep.kScaleDownExistingSubviews) {
			scaleDownNewViewsInstantly();
		} else if (animationStep == AnimationStep.kScaleDownCurrentViewsInstantly) {
			scaleUpSubviews();
		} else if (animationStep == AnimationStep.kScaleUpSubviews) {
			finishAnimationSequence();
		} else if (animationStep == AnimationStep.kScaleDownSubviews) {
			// Pop-out ends the sequence without removing the views, as the comment on
			// `scaleDownSubviews` states.
			finishAnimationSequence();
		} else if (animationStep == AnimationStep.kReset) {
			// does nothing, clearAllAnimations has already reset the
			// visual state of the context menu
		}
	}

	// cancels all animations and removes the item views
	public void clearAllAnimations() {
		inAnimationSequence = false;
		// `kReset` makes later step callbacks do nothing.
		animationStep = AnimationStep.kReset;
		// remove all cancel all animations and reset visual states

		clearItemViews();
		if (itemContainer != null) {
			for (int i = 0; i < itemContainer.getChildCount(); i++) {
				RadialContextMenuItemView smallCartItem = (RadialContextMenuItemView) itemContainer.getChildAt(i);
				smallCartItem.clearAnimation();
				smallCartItem.dealloc();
			}
			itemContainer.removeAllViews();
		}
	}

	private void stopAllAnimations() {
		// Leaves `inAnimationSequence` true and `currentItemViews` intact, so the new items can
		// still be added when a later callback reaches `scaleUpSubviews`.
		animationStep = AnimationStep.kNone;
		RadialContextMenuItemView smallCartItem;
		for (int i = 0; i < itemContainer.getChildCount(); i++) {
			smallCartItem = (RadialContextMenuItemView) itemContainer.getChildAt(i);
			smallCartItem.clearAnimation();
		}
		itemContainer.removeAllViews();
	}

	private void translateMenuNameView() {
	}

	private void clearItemViews() {
		if (currentItemViews != null) {
			Iterator<RadialContextMenuItemView> iterator = currentItemViews.iterator();
			while (iterator.hasNext()) {
				RadialContextMenuItemView v = iterator.next();
				v.clearAnimation();
				// Each view has its animation cleared, is made invisible and released, and has its
				// drawables unbound; the list is then emptied.
				v.setVisibility(View.INVISIBLE);
				v.dealloc();

				S8ActivityBase.unbindDrawables(v);
			}
			currentItemViews.clear();
		}
	}

	public void lockMenuItems() {
		if (currentItemViews != null) {
			Iterator<RadialContextMenuItemView> iterator = currentItemViews.iterator();
			while (iterator.hasNext()) {
				RadialContextMenuItemView v = iterator.next();
				// Sets the `locked` flag on every current item view.
				v.locked = true;
			}
		}
	}

	public void unlockMenuItems() {
		if (currentItemViews != null) {
			Iterator<RadialContextMenuItemView> iterator = currentItemViews.iterator();
			while (iterator.hasNext()) {
				RadialContextMenuItemView v = iterator.next();
				v.locked = false;
			}
		}
	}

	/**
	 * In degrees, added to the first angle, so with startAngle 0 the first item lands below the
	 * center point, as the example in `positionNewItemViews` shows.
	 */
	private static final int staticOffset = -90;

	@Override
	public void setMenuTitle(String title) {
		if (title == null ){
			// `INVISIBLE` keeps the title's space in the layout; any non-null title, including an
			// empty one, is shown.
			menuNameView.setVisibility(View.INVISIBLE);
			menuNameLabel.setVisibility(View.INVISIBLE);
		} else {
			menuNameLabel.setText(title);
			menuNameLabel.setVisibility(View.VISIBLE);
			menuNameView.setVisibility(View.VISIBLE);
		}

	}

}
