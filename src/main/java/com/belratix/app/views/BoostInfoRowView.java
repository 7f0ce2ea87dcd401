/*
 * Builds a single boost row from a BubbleItem showing its icon, name and description; rows come
 * only from getView, which inflates the row and then fills it.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BubbleItem;
import com.belratix.base.util.ResourceHelper;

public class BoostInfoRowView extends RelativeLayout{

    private BoostInfoRowView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayout(), this,true);
    }

    private int getLayout(){
        return R.layout.boost_info_row_view;
    }

    private void setupItem(BubbleItem item){
        final ImageView boostIconImageView = (ImageView)findViewById(R.id.boost_icon_image_view);
        final TextView boostNameLabel = (TextView)findViewById(R.id.boost_name_label);
        final TextView boostDescriptionLabel = (TextView)findViewById(R.id.boost_description_label);
        if (item != null){
            // Removes the file extension from the icon name, so "boost.png" becomes "boost". An
            // icon name without "." makes substring throw.
            String iconString = item.icon.substring(0, item.icon.lastIndexOf("."));
            boostIconImageView.setImageResource(ResourceHelper.getDrawable(iconString));
            boostNameLabel.setText(item.name);
            boostDescriptionLabel.setText(item.description);
        }
        else{
            // With a null item, the labels are cleared and the icon keeps whatever the layout
            // sets.
            boostNameLabel.setText("");
            boostDescriptionLabel.setText("");
        }
    }

    public static View getView(Context context, BubbleItem item){
        BoostInfoRowView rowView = new BoostInfoRowView(context);
        rowView.setupItem(item);
        return rowView;
    }
}
