/*
 * Gem store dialog that reuses the coin store's behaviour with its own layout; showView zeroes
 * ViewUtil.dontShowDialogsUntil, refreshes a new instance and shows it.
 */
package com.belratix.app.views;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.util.ViewUtil;

public class GemStoreDialogView extends CoinsStoreDialogView{

	public GemStoreDialogView(Context context) {
		super(context,false);
	}

	public int getLayout() {
		return R.layout.gem_store_dialog_view;
	}
	public static void showView(Context context) {
		ViewUtil.dontShowDialogsUntil = 0;
		GemStoreDialogView dv = new GemStoreDialogView(context);
		dv.refresh();
		dv.show();
	}

}
