/*
 * Renders one coin package and shows either a normal or a sale panel. The sale panel is chosen
 * when the app constants' androidStoreProductDiscounts map contains the product id. Taps on the
 * buy button go to the delegate passed to setup. Until setup runs, storeDelegate is null and a tap
 * only plays the tap sound.
 */
package com.belratix.casual.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.model.AppConstants;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StringUtil;
import com.belratix.casual.controllers.AppBase;

public class CoinsStoreItemView extends RelativeLayout {
	protected RelativeLayout normalView;
	protected RelativeLayout saleView;
	
	protected TextView pointsLabel;
	protected TextView priceLabel;
	
	protected TextView salePercentLabel;
	protected TextView saleMessageLabel;
	protected ImageView priceSlash;
	
	protected TextView pointsLabelSale;
	protected TextView discountedOldPointsLabel;
	protected TextView discountedPriceLabel;
	protected TextView discountedOldPriceLabel;
	
	protected TextView packageName;
	protected TextView discountedPackageName;

	protected CoinsStoreItemDelegate storeDelegate;
	protected ProductInfo productInfo;

	protected ImageButton buyButton;

	public CoinsStoreItemView(Context context) {
		super(context);
		init();
	}

	public CoinsStoreItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * init calls this during construction, so a subclass override runs before that subclass's own
	 * field initializers and constructor body.
	 */
	public int getLayout() {
		return ResourceHelper.getLayout("cash_store_item_view");
	}

	/**
	 * A view missing from the layout leaves its field null; only the buy button is null-checked
	 * here, while setup needs normalView, saleView, priceLabel and the chosen panel's labels to be
	 * present.
	 */
	protected void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);

		normalView = (RelativeLayout)findViewById(ResourceHelper.getId("normal")); 
		saleView = (RelativeLayout)findViewById(ResourceHelper.getId("sale")); 
		
		pointsLabel = (TextView)findViewById(ResourceHelper.getId("points_label")); 
		priceLabel = (TextView)findViewById(ResourceHelper.getId("price_label")); 
		
		buyButton = (ImageButton)findViewById(ResourceHelper.getId("buy_button")); 

		salePercentLabel = (TextView)findViewById(ResourceHelper.getId("sale_percent_label")); 
		saleMessageLabel = (TextView)findViewById(ResourceHelper.getId("sale_message_label")); 
		priceSlash = (ImageView)findViewById(ResourceHelper.getId("price_slash"));
		
		pointsLabelSale = (TextView)findViewById(ResourceHelper.getId("points_label_sale")); 
		discountedOldPointsLabel = (TextView)findViewById(ResourceHelper.getId("discounted_old_points_label")); 
		discountedPriceLabel = (TextView)findViewById(ResourceHelper.getId("discounted_price_label")); 
		discountedOldPriceLabel = (TextView)findViewById(ResourceHelper.getId("discounted_old_price_label")); 

		packageName = (TextView)findViewById(ResourceHelper.getId("package_name")); 
		discountedPackageName = (TextView)findViewById(ResourceHelper.getId("discounted_package_name")); 

		if (buyButton != null) {
			buyButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					buttonClicked();
				}
			});
		}
	}

	public void refresh() {
		pointsLabel.setText("POINTS HERE");
		priceLabel.setText("PRICE HERE");
	}

    public void playTapSound() {
        AppBase.instance().playTapSound();
    }
	
    /**
     * The tap sound plays even when no delegate is set; the purchase itself is left to the
     * delegate.
     */
    protected void buttonClicked() {
        playTapSound();

        if (storeDelegate != null) {
        	storeDelegate.buyProduct(productInfo);
        }
    }
	
	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public void setup(ProductInfo inProductInfo, CoinsStoreItemDelegate inStoreDelegate) {
		// Needs RootGameContext's appConstants to be non-null; the discount map itself may be
		// null, which selects the normal panel.
		AppConstants appConstants = RootGameContext.instance().appConstants;

		if (appConstants.androidStoreProductDiscounts != null && 
			appConstants.androidStoreProductDiscounts.containsKey(inProductInfo.id)) {

			Object object = appConstants.androidStoreProductDiscounts.get(inProductInfo.id);
			// When the discount entry is not a StormHashMap, the sale panel still shows, with an
			// empty old-points label and "0%".
			String oldPoints = "";
			int discount = 0;

			if (object instanceof StormHashMap) {
				StormHashMap map = (StormHashMap)object;
				oldPoints = map.getString("oldCoins");
				discount = map.getInt("discount");
			}
			
			buyButton.setImageResource(ResourceHelper.getDrawable("btn_cash_store_sale"));
			
			// The doubled percent sign prints a literal percent, so a discount of 25 shows as
			// "25%".
			salePercentLabel.setText(String.format("%d%%", discount));
			normalView.setVisibility(View.INVISIBLE);
			saleView.setVisibility(View.VISIBLE);
			
			// In the sale branch the price still goes to priceLabel, and the points go to
			// pointsLabelSale.
			priceLabel.setText(inProductInfo.getSalePrice());
			discountedOldPointsLabel.setText(oldPoints);
			pointsLabelSale.setText(StringUtil.stringWithAmount(inProductInfo.points));
		} else { // no sale
			buyButton.setImageResource(ResourceHelper.getDrawable("btn_cash_store_no_sale"));
			normalView.setVisibility(View.VISIBLE);
			saleView.setVisibility(View.INVISIBLE);
			pointsLabel.setText(StringUtil.stringWithAmount(inProductInfo.points));
			priceLabel.setText(inProductInfo.getSalePrice());
		}
		
		// Stored only after the labels are filled; a tap forwards whatever product and delegate
		// were set last.
		this.productInfo = inProductInfo;
		this.storeDelegate = inStoreDelegate;
	}
}
