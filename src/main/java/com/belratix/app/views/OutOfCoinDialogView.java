/*
 * Builds the purchase dialog shown when the player lacks coins: it picks one coin pack from the
 * store product map and fills the inherited labels. initWithCost passes the coin map to
 * updateProductForCost, which leaves the pick in the inherited product field for the buy button
 * and for viewForCost's null check. Each pack's coin count comes from its pointsMap, keyed by the
 * player's furthest island number as a string.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StringUtil;

public class OutOfCoinDialogView extends OutOfCurrencyDialogView {

	private OutOfCoinDialogView(Context context) {
		super(context);
	}
	
	public int getLayout() {
		return R.layout.out_of_coin_dialog_view;
	}
	
	public static OutOfCoinDialogView dialog(Context context) {
		return new OutOfCoinDialogView(context);
	}

	@Override
	protected StormHashMap productInfo() {
		return GameContext.instance().appConstants.androidStoreProducts;
	}
	
	public void updateProductForCost(StormHashMap products, int totalCost) {
        // Key into each pack's pointsMap; the clamp below only ever lowers it, so a short map
        // lowers it for every later pack and for the lookups after the loop.
        Integer amountIndex = GameContext.instance().userInfo.userData.furthestIslandNumber();
        // Shortfall, e.g. a cost of 500 with 350 cash gives 150.
        long itemCost = totalCost - GameContext.instance().userInfo.getCash();
        int maxAmount = 0;
        
        ProductInfo cheapestProduct = (ProductInfo) products.get(GameContext.instance().appConstants.discountCoinPackageProductId);
        
        //take the biggest pack for the furthest island, stopping at the first one that covers the missing coins

        for (String key : products.keySet()) {

        	ProductInfo product = (ProductInfo) products.get(key);

        	//clamp the island index to the entries this pack has
        	amountIndex = Math.min(product.pointsMap.size(), amountIndex);
        	int coinsForPack = product.pointsMap.getInt(amountIndex.toString());

        	// Keeps the pack with the most coins so far and stops at the first one that strictly
        	// exceeds the shortfall; with a shortfall of 150 and packs met as 100, 80, 200, the 80
        	// pack is skipped and the loop ends on 200.
        	if (coinsForPack > maxAmount) {
        		maxAmount = coinsForPack;
        		this.product = product;

        		if (coinsForPack > itemCost) {
        		    break;
        		}
        	}
        }
        
        if (this.product != null) {
        	int points = this.product.pointsMap.getInt(amountIndex.toString());
        	this.cost.setText("for " + this.product.getSalePrice());
        	
        	// Sale labels appear only when the discount pack exists and a different pack was
        	// chosen.
        	if(cheapestProduct != null && this.product != cheapestProduct) {
	                // Price ratio cut to an int, e.g. prices 5 and 2 give 2, so the old figure is
	                // twice the discount pack's coins at the same island key.
	                int pointsMultiply = (int) (this.product.price/cheapestProduct.price);
	                int numberOfCoinsIfBuyingCheapest = pointsMultiply * 
	                		cheapestProduct.pointsMap.getInt(amountIndex.toString());
	                
	                this.discountedPointsLabel.setText(StringUtil.stringWithAmount(points));
	                this.discountedOldPointsLabel.setText(StringUtil.stringWithAmount(numberOfCoinsIfBuyingCheapest));
	                
	                this.discountedPointsLabel.setVisibility(View.VISIBLE);
	                this.discountedOldPointsLabel.setVisibility(View.VISIBLE);
	                this.saleTagImage.setVisibility(View.VISIBLE);
	            
	                this.amount.setVisibility(View.INVISIBLE);
	                
            }
            else {
            	this.amount.setText(StringUtil.stringWithAmount(points));
            	
            	this.discountedPointsLabel.setVisibility(View.INVISIBLE);
            	this.discountedOldPointsLabel.setVisibility(View.INVISIBLE);
            	this.saleTagImage.setVisibility(View.INVISIBLE);
            	
            	this.amount.setVisibility(View.VISIBLE);
            		
            }
        }
    }

}
