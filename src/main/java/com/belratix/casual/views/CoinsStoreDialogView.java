/*
 * Shows a dialog that lists up to six coin packages and sends purchases to the store. The
 * constructor inflates the layout and wires the back and close buttons to dismiss. It then builds
 * item views from the market product list, or from the point-package map when in-app purchase is
 * off or that list is null or empty. Each item view calls back into buyProduct, which starts a
 * StoreManager purchase with this dialog as its delegate. The processing indicator switched on
 * there is switched off in processTransactionResponse or transactionCanceled, or at once when
 * buyItem returns false.
 */
package com.belratix.casual.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.casual.activity.S8Activity;
import com.belratix.casual.controllers.AppBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class CoinsStoreDialogView extends DialogView implements StoreManager.Delegate, CoinsStoreItemDelegate {
	private RelativeLayout coinsStoreLayout;
	private LinearLayout column1, column2;

	/**
	 * Holds the created item views in creation order; slots past the number of products stay null.
	 */
	protected CoinsStoreItemView itemViews[];

	/**
	 * Items 0 to 2 go to the first column and items 3 to 5 to the second.
	 */
	private final static int ITEMS_PER_COLUMN = 3;

	public CoinsStoreDialogView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cash_store_view, this, true);

		column1 = (LinearLayout) this.findViewById(ResourceHelper.getId("column01"));
		column2 = (LinearLayout) this.findViewById(ResourceHelper.getId("column02"));

		coinsStoreLayout = (RelativeLayout) this.findViewById(ResourceHelper.getId("coins_store_layout"));

		View back_button_view = this.findViewById(R.id.back_button);
		if (back_button_view != null) {
			back_button_view.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					CoinsStoreDialogView.this.dismiss();
				}
			});
		}
		View close_button_view = this.findViewById(R.id.close_button);
		if (close_button_view != null) {
			close_button_view.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					CoinsStoreDialogView.this.dismiss();
				}
			});
		}

		initCoinsView();
		refresh();
	}

	public static void showView(Context context) {
		CoinsStoreDialogView dialog = new CoinsStoreDialogView(context);
		dialog.show();
	}

	private void initCoinsView() {
		ArrayList<ProductInfo> productInfos = GameContext.instance().androidMarketProductInfos;
		if (!AppConfig.ENABLE_IAP || productInfos == null || productInfos.isEmpty()) {
			productInfos = new ArrayList<ProductInfo>();
			StormHashMap map = GameContext.instance().androidPointPackages;
			Object[] keys = map.keySet().toArray();

			// Sorts the numeric string keys by their integer value, so "500", "100", "1000" become
			// 100, 500, 1000; a key that is not an integer makes parseInt throw here.
			Arrays.sort(keys, new Comparator<Object>() { 
				public int compare(Object object1, Object object2) { 
					return Integer.parseInt(object1.toString()) - Integer.parseInt(object2.toString());
				} 
			});

			for (int i = 0; i < keys.length; i++) {
				ProductInfo item = new ProductInfo(); 

				// The key serves as both the point count and the lookup key for the package's
				// price.
				item.points = Integer.parseInt(keys[i].toString());
				item.price = map.getFloat(keys[i].toString());

				productInfos.add(item);
			}
		}

		// Six slots fill two columns of ITEMS_PER_COLUMN; products past the sixth are dropped by
		// the break in the loops below.
		itemViews = new CoinsStoreItemView[6];

		// Density scales the layout constants below to pixels and stays 1.0 when display metrics
		// cannot be read.
		float density = 1.0f;
		try {
			if ((getResources() != null) && getResources().getDisplayMetrics() != null) {
				density = getResources().getDisplayMetrics().density;
			}
		} catch (Exception e) {
		}

		int i = 0;
		if ((column1 == null) && (column2 == null)) { // no column containers: place items by absolute margins
			for (ProductInfo productInfo : productInfos) {
				CoinsStoreItemView itemView = new CoinsStoreItemView(getContext());
				if (i < itemViews.length) {
					itemViews[i] = itemView;
					RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int)(218 * density),
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					// Worked example at density 2: i = 4 gives column 1 and index 1, so leftMargin
					// is (240 + 10) * 2 = 500 and topMargin is (72 + 65) * 2 = 274.
					int column = (i >= 3) ? 1 : 0;
					int index = i % ITEMS_PER_COLUMN;

					layout.leftMargin = (int)((column * 240 + 10) * density);
					layout.topMargin = (int)((index * 72 + 65) * density);

					if (coinsStoreLayout != null) {
						coinsStoreLayout.addView(itemView, layout);
					}

					// setup registers this dialog as the item's delegate, so a tap on the item's
					// buy button reaches buyProduct.
					itemView.setup(productInfo, this);
					itemView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});

					i++;
				} else {
					break;
				}
			}
		} else {
			for (ProductInfo productInfo : productInfos) {
				CoinsStoreItemView itemView = new CoinsStoreItemView(getContext());
				if (i < itemViews.length) {
					itemViews[i] = itemView;

					if (i < ITEMS_PER_COLUMN) {
						column1.addView(itemView);
					} else {
						column2.addView(itemView);
					}
					itemView.setup(productInfo, this);
					itemView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
					i++;
				} else {
					break;
				}
			}
		}
	}

	/**
	 * After super.dismiss, passes the view tree to S8Activity.unbindDrawables and then requests a
	 * garbage collection.
	 */
	public void dismiss() {
		super.dismiss();
		S8Activity.unbindDrawables(this);
		System.gc();
	}
	
    public void playTapSound() {
        AppBase.instance().playTapSound();
    }
    
    public void processTransaction() {
    	ViewUtil.setProcessing(true);
    }

	/**
	 * A server-supplied message dialog appears only when the result holds a StormHashMap under
	 * "dialogMessageDictionary". The current activity is refreshed in every case, including a null
	 * result.
	 */
	public void processTransactionResponse(StormHashMap result) {
    	ViewUtil.setProcessing(false);

		if ((result != null) && result.containsKey("dialogMessageDictionary")) {
			Object object = result.get("dialogMessageDictionary");
			if ((object != null) && (object instanceof StormHashMap)) {
				StormHashMap map = (StormHashMap)object;
				MessageDialogView mdv = new MessageDialogView(getContext());
				mdv.init(map);
				mdv.show();
			}
		}
			
		AppBase.instance().currentActivity().refresh();
	}
	
	/**
	 * A cancel made by the user closes quietly; any other cancel shows the failure message.
	 */
	public void transactionCanceled(boolean userCanceled) {
    	ViewUtil.setProcessing(false);
		if (userCanceled != true) {
			MessageDialogView mdv = MessageDialogView.getView(getContext(), "header_failure.png", "Purchase failed. Please try again.", null, null, null);
			mdv.show();
		}
	}
	
	/**
	 * Returns with no feedback when isIapDisabled is 1. Otherwise it buys through the store only
	 * when the market list is non-empty and the store reports IAP support, and shows the
	 * unsupported message in every other case. Items built from the point-package fallback because
	 * the market list was null or empty therefore end in that message.
	 */
	public void buyProduct(ProductInfo inProductInfo) {
        if (GameContext.instance().isIapDisabled == 1) {
        	return;
        }

		if ((GameContext.instance().androidMarketProductInfos != null) && 
	    	!GameContext.instance().androidMarketProductInfos.isEmpty() && StoreManager.instance().isIAPSupported()) {
			String productId = inProductInfo.id;
	    	ViewUtil.setProcessing(true);
	    	// A false return from buyItem clears the indicator here, since otherwise it would stay
	    	// on.
	    	if (!StoreManager.instance().buyItem(productId, 1, this)) {
	    		ViewUtil.setProcessing(false);
	    	}
		} else {
			MessageDialogView mdv = MessageDialogView.getViewWithFailureMessage(getContext(), "Your device does not support in-app purchases.");
			mdv.show();
		}
	}
}
