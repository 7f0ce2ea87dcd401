/*
 * Base purchase dialog for running out of a currency: it inflates the layout a subclass names,
 * binds the shared labels and buttons, and acts as the store delegate for the purchase it starts.
 * viewForCost picks the gem or coin subclass and calls initWithCost so the subclass's
 * updateProductForCost sets product. It swaps in a plain failure message when no product was
 * chosen or in-app purchase is not ready. The buy button sends product to the store, and the
 * callbacks below clear the processing indicator and report the result.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.casual.controllers.AppBase;
import com.belratix.dolphin.drive.ScreenMetrics;

public class OutOfCurrencyDialogView extends DialogView implements StoreManager.Delegate {
	
	protected TextView discountedPointsLabel;
    protected TextView discountedOldPointsLabel;
    protected TextView discountedOldPriceLabel;
    protected TextView discountedPriceLabel;
    protected ImageView saleTagImage;
    protected TextView amount;
    protected TextView cost;
    protected Button dismissButton;
    protected Button buyButton;
    
    /**
     * Pack chosen by updateProductForCost; it stays null until a subclass sets it, and accepted()
     * buys whatever it holds.
     */
    protected ProductInfo product;

	public OutOfCurrencyDialogView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getLayout is called from this constructor, so a subclass override runs before the
		// subclass's own fields are initialized; the overrides here return only constants.
		inflater.inflate(getLayout(), this, true);

		// Views must be inflated first, since initialize looks them up in the inflated tree.
		initialize();
		
        ScreenMetrics.adjustViewGroup(this);
	}
	
	public int getLayout() {
		return 0;
	}
	
	protected void initialize() {
		discountedPointsLabel = (TextView) findViewById(R.id.discounted_points_label);
		discountedOldPointsLabel = (TextView) findViewById(R.id.discounted_old_points_label);
		discountedOldPriceLabel = (TextView) findViewById(R.id.discounted_old_price_label);
		discountedPriceLabel = (TextView) findViewById(R.id.discounted_price_label);
		
		amount = (TextView) findViewById(R.id.amount);
		cost = (TextView) findViewById(R.id.cost);
		
        saleTagImage = (ImageView) findViewById(R.id.sale_tag_image);
		dismissButton = (Button) findViewById(R.id.dismiss_button);
		buyButton = (Button) findViewById(R.id.buy_button);
		
		ViewUtil.addTouchFeedback(buyButton);
		
		dismissButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accepted();
			}
		});
	}
	
	public void initWithCost(int itemCost) {
	    StormHashMap products = productInfo();
	    updateProductForCost(products, itemCost);
	}
	
	protected void buyProduct(ProductInfo info) {
	    ViewUtil.setProcessing(true);
	    // Buys one unit and passes this view as the StoreManager.Delegate for the purchase.
	    StoreManager.instance().buyItem(info.id, 1, this);
	}
	
	public void accepted() {
		buyProduct(product);
	}
	
	/**
	 * Product map for this currency; the base returns null and the coin and gem subclasses
	 * override it.
	 */
	protected StormHashMap productInfo() {
		return null;
	}

    public void updateProductForCost(StormHashMap availableProducts, int itemCost) {}
	
    public static DialogView viewForItem(Context context, BubbleItem item) {
        return viewForCost(context, item.cost, item.favorCost);
    }
    
    public static DialogView viewForCost(Context context, int coinCost, int favorCost) {
        DialogView view = null;
        
        // Gems are checked before coins, so an item short of both gets the gem dialog; when the
        // player has enough of both, view stays null.
        if (GameContext.instance().userInfo.favorAmount < favorCost) {
            OutOfGemDialogView gemDialog = OutOfGemDialogView.dialog(context);  
            view = gemDialog;
            gemDialog.initWithCost(favorCost);

            // Checked after initWithCost, because product is set only by updateProductForCost.
            if (!GameController.readyForIAP() || gemDialog.product == null) {
                view = MessageDialogView.getViewWithFailureMessage(context, GameContext.instance().appStrings.getString("ERROR:INSUFFICIENT_GEMS"));
            }
        }
        else if (GameContext.instance().userInfo.getCash() < coinCost) {
            OutOfCoinDialogView coinDialog = OutOfCoinDialogView.dialog(context);
            view = coinDialog;
            coinDialog.initWithCost(coinCost);
            
            if (!GameController.readyForIAP() || coinDialog.product == null) {
            	view = MessageDialogView.getViewWithFailureMessage(context, GameContext.instance().appStrings.getString("ERROR:INSUFFICIENT_COINS"));
            }
        } 
        
        return view;
    }
    
    public void processTransaction() {
        ViewUtil.setProcessing(true);
    }

    public void transactionCanceled(boolean isUserCanceled) {
        ViewUtil.setProcessing(false);
        
        // A user cancel ends quietly; any other cancel shows a failure message.
        if (!isUserCanceled) {
       	 	MessageDialogView.getView(getContext(), "header_failure.png", "Purchase failed. Please try again.", null, null, null).show();
        }
    }

    @Override
    public void processTransactionResponse(StormHashMap callResult) {
        ViewUtil.setProcessing(false);

        // A server message is shown only when the result holds a StormHashMap under
        // dialogMessageDictionary; the current activity is refreshed in every case.
        if (callResult != null && callResult.containsKey("dialogMessageDictionary")) {
            Object hashObject = callResult.get("dialogMessageDictionary");
            if (hashObject != null && hashObject instanceof StormHashMap) {
                StormHashMap dialogMessageDictionary = (StormHashMap)hashObject;
                MessageDialogView mdv = new MessageDialogView(getContext());
                mdv.init(dialogMessageDictionary);
                mdv.show();
            }
        }
        
        AppBase.instance().currentActivity().refresh();
    }
}
