/*
 * Turns each string item id into a newly built boost row by parsing the id as an int and loading
 * the item.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belratix.app.R;
import com.belratix.app.model.BubbleItem;
import com.belratix.casual.models.ItemBase;
import com.belratix.dolphin.drive.ScreenMetrics;

import java.util.List;

public class BoostInfoListAdapter extends ArrayAdapter<String>{

    private List<String> boostIds;
    private Context context;

    public BoostInfoListAdapter(Context context, List<String> objects) {
        super(context, R.layout.boost_info_row_view,objects);
        this.boostIds = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a fresh row.
        String boostId = boostIds.get(position);
        // A non-numeric id throws NumberFormatException, and the loaded item must be a BubbleItem
        // or the cast fails.
        BubbleItem item = (BubbleItem)ItemBase.loadById(Integer.parseInt(boostId));
        View rowView = BoostInfoRowView.getView(context,item);
        ScreenMetrics.adjustViewGroup(rowView);
        return rowView;
    }
}
