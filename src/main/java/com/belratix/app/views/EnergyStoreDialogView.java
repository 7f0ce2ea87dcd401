/*
 * Concrete energy dialog with its own layout. Its private constructor forces creation through
 * dialog(), which runs init before returning, so the outlets and the energy timer are ready.
 */
package com.belratix.app.views;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;

public class EnergyStoreDialogView extends EnergyDialogView {

	private EnergyStoreDialogView(Context context) {
		super(context);
	}
	
	public static DialogView dialog(Context context) {
		EnergyStoreDialogView energyStoreDialogView = new EnergyStoreDialogView(context);
		energyStoreDialogView.init();
		return energyStoreDialogView;
	}
	
	@Override
	public int getLayout() {
		return R.layout.energy_store_dialog_view;
	}
}
