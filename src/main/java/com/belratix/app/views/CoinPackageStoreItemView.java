/*
 * Store row for one coin package. setup compares the package's coins, picked by the player's
 * furthest island, with the coins from spending the same money on the cheapest package. It then
 * shows either a sale layout with a rounded bonus percentage or the normal layout. setText fits
 * each label to its width by shrinking the font.
 */
package com.belratix.app.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.RootGameContext;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StringUtil;
import com.belratix.casual.views.CoinsStoreItemDelegate;
import com.belratix.casual.views.CoinsStoreItemView;

public class CoinPackageStoreItemView extends CoinsStoreItemView {

	public CoinPackageStoreItemView(Context context) {
		super(context);
	}
	
	public CoinPackageStoreItemView(Context context, AttributeSet attrs ) {
		super(context, attrs);
	}
	
	public int getLayout() {
		return R.layout.coin_package_store_item_view;
	}

	public void setup(ProductInfo productInfo, CoinsStoreItemDelegate storeDelegate) {
		
		AppConstants appConstants = RootGameContext.instance().appConstants;
		//----------- Calculate how much to show on sale price ---------------
		
		// The amount of coins depends on the furthest island the user has reached
		Integer amountIndex = Math.min(productInfo.pointsMap.size(), GameContext.instance().userInfo.userData.furthestIslandNumber());
		
		// Baseline product for the comparison, looked up by the discount package id.
		ProductInfo cheapestProduct = (ProductInfo) GameContext.instance().appConstants.androidStoreProducts.get(GameContext.instance().appConstants.discountCoinPackageProductId);
		// Price ratio floored: 4.99 / 0.99 is about 5.04, giving 5.
		int pointsMultiply = (int) (productInfo.price / cheapestProduct.price);  // cast to integer to take the floor.
		int coinsForPackage	= productInfo.pointsMap.getInt(amountIndex.toString());
		
		int numberOfCoinsIfBuyingCheapest = pointsMultiply * cheapestProduct.pointsMap.getInt(amountIndex.toString());
		
		// Example: package 5500 coins against 5 x 1000 = 5000 gives 500 / 5000 = 0.1. For the
		// cheapest package itself the ratio is 1 and the result 0, so no sale is shown.
		float extraCoinsPercentage = (float) (coinsForPackage - numberOfCoinsIfBuyingCheapest) / (float) numberOfCoinsIfBuyingCheapest;
		
		// "extraCoinsPercentage" = 0.11 means the actual savings is 11%
		// Round down in steps of 5, so we get 10% or 15% or 20% 
		int roundedPercentage = ((int)Math.floor(100*extraCoinsPercentage / 5.0)) * 5;
		
		// hide or show items based on what we calculated above
		if (roundedPercentage > 0) {
			// A percentage of 0 or below, such as 0.04 rounding to 0, takes the normal branch
			// instead.
			buyButton.setImageResource(ResourceHelper.getDrawable("btn_cash_store_sale")); 
			salePercentLabel.setText(String.format("%d%%",roundedPercentage));		
			normalView.setVisibility(View.INVISIBLE);
			saleView.setVisibility(View.VISIBLE);
			this.setText(priceLabel, productInfo.getSalePrice());
			this.setText(discountedOldPointsLabel, StringUtil.stringWithAmount(numberOfCoinsIfBuyingCheapest));
			this.setText(pointsLabelSale, StringUtil.stringWithAmount(productInfo.pointsMap.getInt(amountIndex.toString())));
			this.setText(discountedPackageName, appConstants.androidStorePackageNames.getString(productInfo.id));
		} else {
			buyButton.setImageResource(ResourceHelper.getDrawable("btn_cash_store_no_sale"));
			normalView.setVisibility(View.VISIBLE);
			saleView.setVisibility(View.INVISIBLE);
			this.setText(pointsLabel, StringUtil.stringWithAmount(productInfo.pointsMap.getInt(amountIndex.toString())));
			this.setText(priceLabel, productInfo.getSalePrice());
			this.setText(packageName, appConstants.androidStorePackageNames.getString(productInfo.id));
		}
		
		// Stored only after the labels are filled, for later use by the base store item.
		this.productInfo = productInfo;
		this.storeDelegate = storeDelegate;
	}
	public void setText(TextView t, String s) {
		t.setText(s);
	    float fontSize = t.getTextSize();
	    float fontSizeInDp = fontSize/getResources().getDisplayMetrics().density;
	    Paint paint = new Paint();
	    float testTextWidth = t.getLayoutParams().width;
	    int sizeInDp = (int)fontSizeInDp;
	    // Top padding of -1 dp, converted to pixels with the display density.
	    t.setPadding(0, (int) (-1f * getResources().getDisplayMetrics().density),0,0);
	    // shrink the text size until it fits the label width
	    do {
	    	paint.setTextSize(sizeInDp);    
	    	// Measured in dp and scaled to pixels, e.g. 60 dp at density 2 is 120 px checked
	    	// against the label width in pixels.
	    	float width = paint.measureText(s) * getResources().getDisplayMetrics().density;
	    	// Stops at 4 dp at the smallest. A negative layout width such as WRAP_CONTENT never
	    	// fits, so the size falls to 4 dp.
	    	if (width <= testTextWidth
	    		|| sizeInDp <= 4)
	    	{
	    		break;
	    	}
	    	sizeInDp--;
	    } while(true);
	    
	    // The loop works in dp, so the final size is applied in dp units.
	    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeInDp);
	}
}
