/*
 * Shows a store dialog with up to four purchase slots, filled from the coin or the gem product
 * table. If in-app purchases are off or the table is empty, it uses point packages instead.
 * Products are sorted by points, and each slot calls back into buyProduct. That method starts a
 * StoreManager purchase with this dialog as the delegate. The delegate callbacks clear the
 * processing indicator, show any server-supplied message or a failure notice, and refresh the
 * current activity.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.casual.activity.S8Activity;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.views.CoinsStoreItemDelegate;
import com.belratix.casual.views.CoinsStoreItemView;
import com.belratix.dolphin.drive.ScreenMetrics;

import java.util.Comparator;

public class CoinsStoreDialogView extends DialogView implements StoreManager.Delegate, CoinsStoreItemDelegate {

	private CoinsStoreItemView itemView1;
	private CoinsStoreItemView itemView2;
	private CoinsStoreItemView itemView3;
	private CoinsStoreItemView itemView4;

	public int getLayout() {
		return R.layout.coins_store_dialog_view;
	}
	
	/**
	 * The four item views are looked up before initCoinsView runs, because that method reads these
	 * fields to fill the slots. Any slot missing from the layout stays null and is skipped later.
	 */
	public CoinsStoreDialogView(Context context, boolean isCoins) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);
		View closeButtonView = findViewById(R.id.close_button);
		if (closeButtonView != null) {
			closeButtonView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					dismiss();
				}
			});
		}
		itemView1 = (CoinsStoreItemView) this.findViewById(R.id.item_view1);
		itemView2 = (CoinsStoreItemView) this.findViewById(R.id.item_view2);
		itemView3 = (CoinsStoreItemView) this.findViewById(R.id.item_view3);
		itemView4 = (CoinsStoreItemView) this.findViewById(R.id.item_view4);
		ScreenMetrics.adjustViewGroup(this);
		
		this.initCoinsView(isCoins);
		
		this.refresh();
	}
	
	public static void showView(Context context) {
		CoinsStoreDialogView dialog =new CoinsStoreDialogView(context, true);
		dialog.show();
	}
	
	private void initCoinsView (boolean isCoins) {
		StormHashMap productInfos;
		if (isCoins) {
			productInfos = GameContext.instance().appConstants.androidStoreProducts;
		} else {
			productInfos = GameContext.instance().appConstants.androidStoreGemProducts;
		}
		CoinsStoreItemView[] itemViews = new CoinsStoreItemView[]{itemView1, itemView2, itemView3, itemView4};
		// Fallback products come from point package keys read as integers. For example, key "100"
		// with value 0.99 gives points 100, price and localPrice 0.99, and code "USD". A key that
		// is not numeric makes parseInt throw NumberFormatException.
		if (!AppConfig.ENABLE_IAP || productInfos == null || productInfos.isEmpty()) {
			productInfos = new StormHashMap();
			StormHashMap pointPackages = GameContext.instance().androidPointPackages;
			final Object[] keys = pointPackages.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				ProductInfo productInfo = new ProductInfo();
				productInfo.points = java.lang.Integer.parseInt(keys[i].toString());

				productInfo.price = pointPackages.getFloat(keys[i].toString());
				productInfo.localPrice = productInfo.price;
				productInfo.code = "USD";
				productInfos.put((String)keys[i], productInfo);
			}
		}
		
		Object[] infos = productInfos.values().toArray();
		
		Object[] p = infos;
		// Sorts in place, because p and infos are the same array. Slots are ordered by ascending
		// points, so 500 comes before 1000.
		java.util.Arrays.sort(p, new Comparator <Object> () {

	    	@Override
	    	public int compare(Object arg0, Object arg1) {
	    		return ((ProductInfo)arg0).points - ((ProductInfo)arg1).points;
	    	}
	    });
		
		// Only the first four products after sorting are shown; the rest are dropped. If there are
		// fewer products than slots, the remaining slots are left as they are.
		for (int i = 0; i < infos.length && i < itemViews.length; i++) {
			if (itemViews[i] != null) {
				itemViews[i].setup((ProductInfo)infos[i], this);
			}
		}
		
		
	}
	
	@Override
	public void dismiss() {		
		// The drawables are unbound only after the base dismiss has run, and then a garbage
		// collection is requested.
		super.dismiss();
		S8Activity.unbindDrawables(this);
		System.gc();
	}
	
	public void playTapSound() {				
		AppBase.instance().playTapSound();
	}
	
	//: StoreManager.Delegate
	@Override
	public void processTransaction() {			
		ViewUtil.setProcessing(true);
	}
	
	@Override
	public void processTransactionResponse(StormHashMap callResult) {		
		// Clears the indicator that buyProduct or processTransaction turned on. The activity
		// refresh further down runs even when callResult is null or has no message.
		ViewUtil.setProcessing(false);
		
		// handle x-promo dialog message dictionary
		if (callResult != null && callResult.containsKey("dialogMessageDictionary")) {
			Object hashObject = callResult.get("dialogMessageDictionary");
			// The message dialog is shown only when the value under "dialogMessageDictionary" is
			// itself a StormHashMap. Any other value is ignored.
			if (hashObject != null && hashObject instanceof StormHashMap) {
				StormHashMap dialogMessageDictionary = (StormHashMap)hashObject;
				MessageDialogView mdv = new MessageDialogView(getContext());
				mdv.init(dialogMessageDictionary);
				mdv.show();
			}
		}
		
		// refresh view to reflect new user data
		AppBase.instance().currentActivity().refresh();
	}
	
	@Override
	public void transactionCanceled(boolean isUserCanceled) {		
		ViewUtil.setProcessing(false);

		// A cancellation by the user closes silently. Any other cancellation shows the failure
		// message.
		if (!isUserCanceled) {
			MessageDialogView.getView(getContext(), 
					"header_failure.png", 						
					"Purchase failed. Please try again.", 
					null, 
					null, 
					null).show();
		}
	}
	
	//: CoinStoreItemDelegate
	public void buyProduct(final ProductInfo productInfo) {
		
		// When the IAP-disabled flag is 1, the tap does nothing and shows no message.
		if (GameContext.instance().isIapDisabled == 1) {
			return;
		}
		
		//check whether in app purchases are supported and the product is a known store product
		if (StoreManager.instance().isIAPSupported() && this.canBuyProduct(productInfo)) {
			final String productId = productInfo.id;
			
			ViewUtil.setProcessing(true);
			// A false result means the purchase never started and no callback will come, so the
			// indicator is cleared here. Otherwise the delegate callbacks clear it.
			if (!StoreManager.instance().buyItem(productId, 1, this))
			{
				ViewUtil.setProcessing(false);
			}
		} else {
			
			// Fallback point-package products also land here, because canBuyProduct rejects them.
			MessageDialogView.getViewWithFailureMessage(
					this.getContext(), "Your device does not support in-app purchases.").show();
		}
	}

	/**
	 * Compares by reference, not by id. The ProductInfo must be the exact object stored under its
	 * id in the coin or gem table, so entries built in the fallback never match. A null product
	 * gives false.
	 */
	protected boolean canBuyProduct(ProductInfo productInfo) {
		boolean result = false;
		
		if (productInfo != null) {
			StormHashMap[] productTypes = new StormHashMap[] {GameContext.instance().appConstants.androidStoreProducts, 
															  GameContext.instance().appConstants.androidStoreGemProducts};
			
			for (int i=0; i < productTypes.length; i++) {
				if (productTypes[i] != null) {
					if (productTypes[i].get(productInfo.id) == productInfo) {
						return true;
					}
				}
			}
		}
		return result;
	}
}
