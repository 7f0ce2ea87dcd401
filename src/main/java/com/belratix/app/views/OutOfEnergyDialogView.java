/*
 * Energy dialog variant that gives EnergyDialogView its layout; the dialog factory runs init after
 * construction, which the public constructor alone does not.
 */
package com.belratix.app.views;

import android.content.Context;

import com.belratix.app.R;

public class OutOfEnergyDialogView extends EnergyDialogView {

    public OutOfEnergyDialogView(Context context) {
        super(context);
    }
    
    public int getLayout() {
        return R.layout.out_of_energy_dialog_view;
    }
    
    public static OutOfEnergyDialogView dialog(Context context) {
    	OutOfEnergyDialogView dialog = new OutOfEnergyDialogView(context);
    	dialog.init();
    	return dialog;
    }

}
