/*
 * Lists promoted apps in an overlay owned by a PromotionButtonView, filling a ListView through
 * PromotionMenuViewAdapter. refresh reloads the ads list from the game context's menu dictionary
 * and hands it to the adapter. The close button and the item views' action callback both go
 * through closeButtonPressed, which disables the close button, asks the owner to slide the menu
 * out and releases its drawables. The owner re-enables the close button after the next slide-in.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.drive.ScreenMetrics;

import java.util.List;

public class PromotionMenuView extends FrameLayout
		implements Refreshable, PromotionMenuItemView.PromotionMenuItemViewActionDelegate
{
	public Button closeButton;
	protected ListView promotionListTable;

	protected PromotionButtonView owner;

	public PromotionMenuView(Context context, PromotionButtonView owner)
	{
		super(context);
		this.owner = owner;
		init();
	}

	protected void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.promotion_menu_view, this, true);

		promotionListTable = (ListView) findViewById(R.id.promotion_list_table);
		promotionListTable.setAdapter(new PromotionMenuViewAdapter(getContext(), this));

		closeButton = (Button) findViewById(R.id.close_button);
		ViewUtil.addTouchFeedback(closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeButtonPressed();
			}
		});

		// Hides textView1 when the oriented width divided by density is under 480; for example, a
		// width of 720 at density 2.0 gives 360.
		if (ScreenMetrics.orientedWidth() / ScreenMetrics.density < 480.0)
		{
			findViewById(R.id.textView1).setVisibility(INVISIBLE);
		}
	}

	PromotionMenuViewAdapter getAdapter()
	{
		return (PromotionMenuViewAdapter) promotionListTable.getAdapter();
	}

	@SuppressWarnings("unchecked")
	public void reloadData()
	{
		RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue(
				"GameContext");

		// data stays null when ads or the menu dictionary is missing, and null is then passed to
		// the adapter.
		List<PromotionAdMenuItem> data = null;

		if (gameContext.ads != null)
		{
			StormHashMap menu = gameContext.ads.getDictionary("menu");
			if (menu != null)
			{
				data = (List<PromotionAdMenuItem>) menu.get("ads");
			}
		}

		getAdapter().setupData(data);
		getAdapter().notifyDataSetChanged();
	}

	public void refresh()
	{
		reloadData();
	}

	@Override
	public void actionButtonPressed(View sender)
	{
		closeButtonPressed();
	}

	public synchronized void closeButtonPressed()
	{
		// The enabled check, together with synchronized, lets only the first press close the menu;
		// later presses do nothing until the button is enabled again.
		if (closeButton.isEnabled())
		{
			closeButton.setEnabled(false);
			owner.showPromotionMenu(false, true);

			S8ActivityBase.unbindDrawables(this);
			System.gc();
		}
	}
}
