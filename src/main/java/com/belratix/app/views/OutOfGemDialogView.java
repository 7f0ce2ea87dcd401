/*
 * Builds the gem purchase dialog: it picks a gem pack from the gem product map, shows its price
 * and gem count, and hides the sale labels.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StringUtil;

public class OutOfGemDialogView extends OutOfCurrencyDialogView {

	private OutOfGemDialogView(Context context) {
		super(context);
	}
	
	public int getLayout() {
		return R.layout.out_of_gem_dialog_view;
	}
	
	public static OutOfGemDialogView dialog(Context context) {
		return new OutOfGemDialogView(context);
	}

	@Override
	protected StormHashMap productInfo() {
		return GameContext.instance().appConstants.androidStoreGemProducts;
	}
	
	public void updateProductForCost(StormHashMap products, int totalCost) {
		int maxAmount = 0;
		int itemCost = totalCost - GameContext.instance().userInfo.favorAmount;
		
		// A null map leaves product null, so nothing below is updated.
		if (products != null) {
			// Same pick as the coin dialog, but on each pack's flat points and stopping at the
			// first new maximum that meets or exceeds the shortfall; e.g. a shortfall of 30 stops
			// on a 30-gem pack.
			for (String key : products.keySet()) {
				ProductInfo product = (ProductInfo) products.get(key);
				if (product.points > maxAmount) {
					this.product = product;
					maxAmount = product.points;
					if (maxAmount >= itemCost) {
						break;
					}
				}
			}
		}
		
		if (this.product != null) {
			this.cost.setText("for " + this.product.getSalePrice());
            // maxAmount equals the chosen pack's points here.
            this.amount.setText(StringUtil.stringWithAmount(maxAmount));
            
            this.discountedPriceLabel.setVisibility(View.INVISIBLE);
            this.discountedOldPriceLabel.setVisibility(View.INVISIBLE);
            this.saleTagImage.setVisibility(View.INVISIBLE);
            this.cost.setVisibility(View.VISIBLE);
		}
	}

}
