/*
 * Store row for one gem product. It switches between a normal and a sale presentation depending on
 * whether the app constants list a discount for the product id.
 */
package com.belratix.app.views;

import android.content.Context;
import android.util.AttributeSet;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StringUtil;
import com.belratix.casual.views.CoinsStoreItemDelegate;
import com.belratix.casual.views.CoinsStoreItemView;

public class GemStoreItemView extends CoinsStoreItemView {
	public GemStoreItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GemStoreItemView(Context context) {
		super(context);
	}

	public int getLayout() {
		return R.layout.gem_store_item_view;
	}

	/**
	 * A listed id always gets the sale presentation, even when its entry is not a StormHashMap; in
	 * that case the old-points label is empty and the percentage reads 0%. A map with discount 20
	 * shows "20%", because %% prints a literal percent sign. Both branches set the price from
	 * getSalePrice. The product and delegate are stored only after the labels are filled.
	 */
	@Override
	public void setup(ProductInfo productInfo, CoinsStoreItemDelegate storeDelegate) {
		AppConstants appConstants = RootGameContext.instance().appConstants;
		if (appConstants.androidStoreProductDiscounts != null &&
			appConstants.androidStoreProductDiscounts.containsKey(productInfo.id)){
			Object discountMapObject = appConstants.androidStoreProductDiscounts.get(productInfo.id);
			String oldPoints = "";
			int discount = 0;

			if (discountMapObject instanceof StormHashMap) {
				StormHashMap discountMap = (StormHashMap)discountMapObject;
				oldPoints = discountMap.getString("oldCoins");
				discount = discountMap.getInt("discount");
			}
			this.buyButton.setImageResource(ResourceHelper.getDrawable("btn_cash_store_sale"));
			this.salePercentLabel.setText(String.format("%d%%", discount));
			this.normalView.setVisibility(INVISIBLE);
			this.saleView.setVisibility(VISIBLE);
			this.priceLabel.setText(productInfo.getSalePrice());
			this.discountedOldPointsLabel.setText(oldPoints);
			this.pointsLabelSale.setText(StringUtil.stringWithAmount(productInfo.points));
		} else {
			this.buyButton.setImageResource(ResourceHelper.getDrawable("btn_cash_store_no_sale"));
			this.normalView.setVisibility(VISIBLE);
			this.saleView.setVisibility(INVISIBLE);
			this.pointsLabel.setText(StringUtil.stringWithAmount(productInfo.points));
			this.priceLabel.setText(productInfo.getSalePrice());
		}

		this.productInfo = productInfo;
		this.storeDelegate = storeDelegate;
	}}
