package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that shows its adapter's items in pages as wide as itself and snaps to
 * whole pages. Item sizes, spacings and paddings are in dp.
 */
public class S8ScrollView extends HorizontalScrollView {

	/**
	 * Order in which items fill the slots of a page: down each column first, or along each row.
	 */
	public enum FillingOrder {
		ColumnFirst, RowFirst
	}

	public interface PageChangeListener {
		public void onNumberOfPageChanged(int newNumberOfPages);

		/**
		 * human is true when the player scrolled there.
		 */
		public void onCurrentPageChanged(int newCurrentPage, boolean human);
	}

	public interface Adapter {
		public int rowsPerPage();

		public int itemsPerRow();

		public int itemsPerPage();

		public float getItemWidth();

		public float getItemHeight();

		public float getHorizontalSpacing();

		public float getVerticalSpacing();

		public float getContentPaddingLeft();

		public float getContentPaddingTop();

		public int getNumberOfItems();

		/**
		 * The class must have a (Context) constructor.
		 */
		public Class<? extends View> getItemViewClass(int index);

		public void setupView(int index, View view);

		public FillingOrder getScrollViewFillingOrder();
	}

	/**
	 * With false, the player cannot scroll; scrollToPage still works.
	 */
	public boolean scrollingEnabled = true;

	private FrameLayout content;
	private Adapter adapter;
	private PageChangeListener pageChangeListener;
	private int numberOfPages;
	private int currentPage;

	public S8ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		content = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setPageChangeListener(PageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	/**
	 * Builds one view per item and shows the given page. The change is not animated, whatever
	 * animation asks. A null adapter empties the view.
	 */
	public void setAdapter(Adapter adapter, int page, int animation) {
		this.adapter = adapter;
		content.removeAllViews();
		numberOfPages = 0;
		if (adapter != null) {
			for (int i = 0; i < adapter.getNumberOfItems(); i++) {
				View item;
				try {
					item = adapter.getItemViewClass(i).getConstructor(Context.class).newInstance(getContext());
				} catch (Exception e) {
					throw new RuntimeException("cannot build item view " + i, e);
				}
				adapter.setupView(i, item);
				content.addView(item);
			}
			numberOfPages = (int) Math.ceil((float) adapter.getNumberOfItems() / adapter.itemsPerPage());
		}
		if (pageChangeListener != null) {
			pageChangeListener.onNumberOfPageChanged(numberOfPages);
		}
		placeItems();
		scrollToPage(page, false);
	}

	/**
	 * Puts every item in its slot; the page width is only known once the view has a size.
	 */
	private void placeItems() {
		int pageWidth = getWidth();
		content.setLayoutParams(new LayoutParams(numberOfPages * pageWidth, LayoutParams.MATCH_PARENT));
		if (adapter == null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < content.getChildCount(); i++) {
			int page = i / adapter.itemsPerPage();
			int slot = i % adapter.itemsPerPage();
			int row, column;
			if (adapter.getScrollViewFillingOrder() == FillingOrder.ColumnFirst) {
				column = slot / adapter.rowsPerPage();
				row = slot % adapter.rowsPerPage();
			} else {
				row = slot / adapter.itemsPerRow();
				column = slot % adapter.itemsPerRow();
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					(int) (adapter.getItemWidth() * density), (int) (adapter.getItemHeight() * density));
			params.leftMargin = page * pageWidth + (int) ((adapter.getContentPaddingLeft()
					+ column * (adapter.getItemWidth() + adapter.getHorizontalSpacing())) * density);
			params.topMargin = (int) ((adapter.getContentPaddingTop()
					+ row * (adapter.getItemHeight() + adapter.getVerticalSpacing())) * density);
			content.getChildAt(i).setLayoutParams(params);
		}
	}

	/**
	 * The items' new places are laid out only in a pass after this one (the request made during
	 * this pass ends with it), and a scroll before that would be cut to the old content width, so
	 * the current page is scrolled to after that pass.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeItems();
		post(new Runnable() {
			@Override
			public void run() {
				content.requestLayout();
				post(new Runnable() {
					@Override
					public void run() {
						scrollTo(currentPage * getWidth(), 0);
					}
				});
			}
		});
	}

	public void scrollToPage(int page, boolean animated) {
		scrollToPage(page, animated, false);
	}

	private void scrollToPage(int page, boolean animated, boolean human) {
		currentPage = Math.max(0, Math.min(page, numberOfPages - 1));
		if (animated) {
			smoothScrollTo(currentPage * getWidth(), 0);
		} else {
			scrollTo(currentPage * getWidth(), 0);
		}
		if (pageChangeListener != null) {
			pageChangeListener.onCurrentPageChanged(currentPage, human);
		}
	}

	public void scrollToPrevPage(boolean animated) {
		scrollToPage(currentPage - 1, animated);
	}

	public void scrollToNextPage(boolean animated) {
		scrollToPage(currentPage + 1, animated);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scrollingEnabled && super.onInterceptTouchEvent(event);
	}

	/**
	 * When the player lets go, the view settles on the nearest page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!scrollingEnabled) {
			return false;
		}
		boolean handled = super.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
			scrollToPage(Math.round((float) getScrollX() / getWidth()), true, true);
		}
		return handled;
	}
}
