package com.belratix.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * STAND-IN for the platform app store's in-app billing service, which can't be had here.
 * StoreManager talks to the store only through this class. The stand-in reports billing as
 * available and answers every purchase as UNPAID, later on the main thread as the store would:
 * it takes no payment and hands out no receipt, and no key, setting or date changes that.
 */
public class BillingService
{
	public enum Outcome
	{
		PAID, UNPAID, USER_CANCELED
	}

	public interface PurchaseListener
	{
		/**
		 * receipt is the store's signed proof of payment; null unless outcome is PAID.
		 */
		void purchaseFinished(String productId, Outcome outcome, String receipt);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	public BillingService(Context context)
	{
	}

	public boolean isBillingSupported()
	{
		return true;
	}

	public void requestPurchase(final String productId, int quantity, final PurchaseListener listener)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				listener.purchaseFinished(productId, Outcome.UNPAID, null);
			}
		});
	}

	public void close()
	{
	}
}
