package com.belratix.base.promotion.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belratix.base.promotion.model.PromotionAdMenuItem;

import java.util.List;

/**
 * Feeds the promotion menu's list: one PromotionMenuItemView per menu ad, each reporting its
 * action to the menu view.
 */
public class PromotionMenuViewAdapter extends BaseAdapter
{
	protected Context context;
	protected PromotionMenuView menuView;
	protected List<PromotionAdMenuItem> data;

	public PromotionMenuViewAdapter(Context context, PromotionMenuView menuView)
	{
		this.context = context;
		this.menuView = menuView;
	}

	/**
	 * A null list shows an empty menu.
	 */
	public void setupData(List<PromotionAdMenuItem> data)
	{
		this.data = data;
	}

	@Override
	public int getCount()
	{
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PromotionMenuItemView itemView = (PromotionMenuItemView) convertView;
		if (itemView == null)
		{
			itemView = new PromotionMenuItemView(context, menuView);
		}
		itemView.setup(data.get(position));
		return itemView;
	}
}
