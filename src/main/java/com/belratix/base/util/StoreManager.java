package com.belratix.base.util;

import android.content.Context;

import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.billing.BillingService;

/**
 * The app's side of in-app billing. A purchase is asked of the store's billing service; only a
 * paid purchase goes on to the game server with its receipt, and the server's answer (the new
 * userInfo, maybe a message) goes to the delegate. Coins and gems are never credited here.
 */
public class StoreManager implements BillingService.PurchaseListener
{
	/**
	 * Told how a purchase ends: processTransaction once the store has been paid and the server is
	 * asked, then processTransactionResponse with the server's answer; or transactionCanceled.
	 */
	public interface Delegate
	{
		void processTransaction();
		void processTransactionResponse(StormHashMap serverResult);
		void transactionCanceled(boolean userCanceled);
	}

	// The game server's call for store purchases, one of StormApi's blocking calls.
	private static final String PROCESS_TRANSACTIONS_METHOD = "processAppleStoreTransactions";

	private static StoreManager instance;

	private BillingService billingService;
	// null until the billing service has been asked again after resetIAPSupported.
	private Boolean iapSupported;
	private Delegate transactionDelegate;
	private int transactionQuantity;
	protected boolean hasProductsOnSale;

	public static synchronized StoreManager instance()
	{
		if (instance == null)
			instance = new StoreManager();
		return instance;
	}

	/**
	 * Binds the billing service to the given activity. A purchase the previous binding had not
	 * answered yet is dropped with it.
	 */
	public void setContext(Context context)
	{
		close();
		billingService = new BillingService(context);
	}

	public void resetIAPSupported()
	{
		iapSupported = null;
	}

	/**
	 * Without a bound billing service purchases are not supported.
	 */
	public boolean isIAPSupported()
	{
		if (billingService == null)
			return false;
		if (iapSupported == null)
			iapSupported = billingService.isBillingSupported();
		return iapSupported;
	}

	/**
	 * One purchase at a time.
	 */
	public boolean readyForTransaction()
	{
		return isIAPSupported() && transactionDelegate == null;
	}

	/**
	 * Returns false when no purchase could be started; otherwise the delegate is told how it
	 * ends.
	 */
	public boolean buyItem(String productId, int quantity, Delegate delegate)
	{
		if (productId == null || delegate == null || !readyForTransaction())
			return false;

		transactionDelegate = delegate;
		transactionQuantity = quantity;
		billingService.requestPurchase(productId, quantity, this);
		return true;
	}

	@Override
	public void purchaseFinished(String productId, BillingService.Outcome outcome, String receipt)
	{
		final Delegate delegate = transactionDelegate;
		if (delegate == null)
			return;

		if (outcome != BillingService.Outcome.PAID || receipt == null)
		{
			transactionDelegate = null;
			delegate.transactionCanceled(outcome == BillingService.Outcome.USER_CANCELED);
			return;
		}

		delegate.processTransaction();

		StormHashMap parameters = new StormHashMap();
		parameters.put("productId", productId);
		parameters.put("quantity", transactionQuantity);
		parameters.put("receipt", receipt);
		StormApiBase.instance().asyncCallMethod(PROCESS_TRANSACTIONS_METHOD, parameters, new StormApiRequestDelegate()
		{
			public void apiCalledWithResult(StormHashMap result)
			{
				transactionDelegate = null;
				delegate.processTransactionResponse(result);
			}
		});
	}

	public void setHasProductsOnSale(boolean hasProductsOnSale)
	{
		this.hasProductsOnSale = hasProductsOnSale;
	}

	/**
	 * Unbinds the billing service when the app exits.
	 */
	public void close()
	{
		if (billingService != null)
			billingService.close();
		billingService = null;
		iapSupported = null;
		transactionDelegate = null;
	}
}
