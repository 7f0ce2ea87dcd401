/*
 * Shows a dismissible dialog that lists boosts by item id through BoostInfoListAdapter. The only
 * way to build it is dialogWithItemIds, which stores the ids, removes "2200" and then inflates the
 * layout. The ids must be set before initialize runs, because initialize hands that list to the
 * adapter.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.drive.ScreenMetrics;

import java.util.ArrayList;
import java.util.List;

public class BoostInfoDialogView extends DialogView{

    private ListView boostInfoList;
    private List<String> boostIds;
    private Button dismissButton;

    private BoostInfoDialogView(Context context){
        super(context);
    }

    protected void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayout(), this,true);

        boostInfoList = (ListView)findViewById(R.id.boost_info_list);
        // Falls back to an empty list so the adapter always receives a non-null list.
        if (boostIds == null){
            boostIds = new ArrayList<String>();
        }
        BoostInfoListAdapter adapter = new BoostInfoListAdapter(context,boostIds);
        boostInfoList.setAdapter(adapter);

        dismissButton = (Button)findViewById(R.id.dismiss_button);
        ViewUtil.addTouchFeedback(dismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ScreenMetrics.adjustViewGroup(this);
    }

    public int getLayout(){
        return R.layout.boost_info_dialog_view;
    }

    public static BoostInfoDialogView dialogWithItemIds(Context context, List<String> itemIds) {
        BoostInfoDialogView dialog  = new BoostInfoDialogView(context);
        // The caller's list is stored and changed in place, and a null list throws on contains.
        // remove takes out only the first "2200".
        dialog.boostIds = itemIds;
        //Leave item 2200 out of the list
        if (dialog.boostIds.contains("2200")) {
            dialog.boostIds.remove("2200");
        }
        dialog.initialize(context);
        return dialog;
    }

    @Override
    public void dismiss(){
        super.dismiss();
    }
}
