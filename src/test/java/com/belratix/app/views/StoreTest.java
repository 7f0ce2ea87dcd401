package com.belratix.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.UserData;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormApiBaseTest;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.billing.BillingService;
import com.belratix.casual.models.UserInfo;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

/**
 * The coin and gem stores and the out-of-gems offer: which products they list and how a purchase
 * ends, with the billing stand-in answering unpaid, or paid where a test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private S8ActivityBase activity;
	private UserInfo userInfo;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so it has a window whose
		// decor view showsText can search.
		activity = Robolectric.buildActivity(S8ActivityBase.class).setup().get();
		// The store manager is a singleton, so it is pointed at each test's own activity rather
		// than one left from an earlier test.
		StoreManager.instance().setContext(activity);
		// Overlays and the processing spinner are static UI state; they are cleared so that a
		// dialog or spinner left by another test neither satisfies nor spoils this test's checks.
		ViewUtil.popAllOverlays();
		ViewUtil.setProcessing(false);
		AppConfig.ENABLE_IAP = true;

		GameContext gc = GameContext.instance();
		AppConstants constants = new AppConstants();
		constants.androidStoreProducts = new StormHashMap();
		constants.androidStoreProducts.put("coins_1", product("coins_1", 500, 1.99f));
		constants.androidStoreProducts.put("coins_2", product("coins_2", 1200, 3.99f));
		constants.androidStoreGemProducts = new StormHashMap();
		constants.androidStoreGemProducts.put("gems_1", product("gems_1", 20, 1.99f));
		constants.androidStoreGemProducts.put("gems_2", product("gems_2", 50, 3.99f));
		constants.androidStorePackageNames = new StormHashMap();
		// coins_1, the cheaper coin pack, is named as the discount coin package.
		constants.discountCoinPackageProductId = "coins_1";
		gc.appConstants = constants;
		gc.appStrings = new StormHashMap();
		gc.appStrings.put("ERROR:INSUFFICIENT_GEMS", "You need more gems.");
		gc.isIapDisabled = 0;
		// favorAmount holds the gem count, so the user starts with 5 gems and 100 coins, the
		// values the purchase asserts compare against.
		userInfo = new UserInfo();
		userInfo.userData = new UserData();
		userInfo.favorAmount = 5;
		userInfo.setCash(100);
		gc.userInfo = userInfo;
	}

	@After
	public void tearDown() {
		ViewUtil.popAllOverlays();
		AppConfig.ENABLE_IAP = false;
	}

	/**
	 * Builds a USD product whose local price equals its price and whose pointsMap gives the same
	 * points under both "0" and "1", so the store shows one amount whichever key it reads.
	 */
	private static ProductInfo product(String id, int points, float price) {
		ProductInfo p = new ProductInfo();
		p.id = id;
		p.code = "USD";
		p.points = points;
		p.price = price;
		p.localPrice = price;
		p.pointsMap = new StormHashMap();
		p.pointsMap.put("0", points);
		p.pointsMap.put("1", points);
		return p;
	}

	@Test
	public void gemStoreShowsSaleOnlyForDiscountedProduct() {
		// Only gems_1 gets a discount entry, with oldCoins as text and discount as a number, so
		// the first row should show the sale and the second should not.
		StormHashMap discount = new StormHashMap();
		discount.put("oldCoins", "15");
		discount.put("discount", 25);
		GameContext.instance().appConstants.androidStoreProductDiscounts = new StormHashMap();
		GameContext.instance().appConstants.androidStoreProductDiscounts.put("gems_1", discount);

		GemStoreDialogView store = new GemStoreDialogView(activity);
		View first = store.findViewById(R.id.item_view1);
		View second = store.findViewById(R.id.item_view2);

		assertEquals(View.VISIBLE, first.findViewById(R.id.sale).getVisibility());
		assertEquals("25%", text(first, R.id.sale_percent_label));
		assertEquals("15", text(first, R.id.discounted_old_points_label));
		assertEquals(View.VISIBLE, second.findViewById(R.id.normal).getVisibility());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.sale).getVisibility());
		// The second row keeps the normal layout with its 50 points formatted by stringWithAmount,
		// while its sale view stays INVISIBLE rather than GONE.
		assertEquals(StringUtil.stringWithAmount(50), text(second, R.id.points_label));
	}

	@Test
	public void withIapOffStoreListsPointPackagesThatCannotBeBought() {
		// With IAP off the store lists the point packages keyed by amount instead of the billing
		// products.
		AppConfig.ENABLE_IAP = false;
		GameContext.instance().androidPointPackages = new StormHashMap();
		GameContext.instance().androidPointPackages.put("300", 2.99f);
		GameContext.instance().androidPointPackages.put("100", 0.99f);

		GemStoreDialogView store = new GemStoreDialogView(activity);
		store.show();
		View first = store.findViewById(R.id.item_view1);
		// "300" is put before "100", yet the first row shows 100, so the rows come out in
		// ascending point order.
		assertEquals(StringUtil.stringWithAmount(100), text(first, R.id.points_label));
		assertTrue(text(first, R.id.price_label).contains("0.99"));
		assertEquals(StringUtil.stringWithAmount(300), text(store.findViewById(R.id.item_view2), R.id.points_label));

		first.findViewById(R.id.buy_button).performClick();
		// The unsupported-purchase message is checked only after idling, so that any work posted
		// by the click has run.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(showsText("Your device does not support in-app purchases."));
		assertFalse(ViewUtil.isProcessingShowing());
	}

	@Test
	public void outOfGemsOfferPicksCoveringPackAndEndsUnpaidReadyForTheNext() {
		// 30 gems short: the 20-gem pack doesn't cover it, the 50-gem one does.
		DialogView offer = OutOfCurrencyDialogView.viewForCost(activity, 0, 35);
		// The cost is in gems (0 coins, 35 gems), so the factory returns the gem offer rather than
		// a coin one.
		assertTrue(offer instanceof OutOfGemDialogView);
		assertEquals("gems_2", ((OutOfGemDialogView) offer).product.id);

		offer.show();
		offer.findViewById(R.id.buy_button).performClick();
		assertTrue(ViewUtil.isProcessingShowing());
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(showsText("Purchase failed. Please try again."));
		assertFalse(ViewUtil.isProcessingShowing());
		assertEquals(5, userInfo.favorAmount);
		// After the unpaid ending the store manager is ready again, so a following purchase can
		// start.
		assertTrue(StoreManager.instance().readyForTransaction());

		// Without in-app billing the offer is the insufficient-gems message.
		StoreManager.instance().close();
		// Once the store manager is closed, the same cost yields a message whose text is the
		// ERROR:INSUFFICIENT_GEMS string put into appStrings in setUp.
		DialogView message = OutOfCurrencyDialogView.viewForCost(activity, 0, 35);
		message.show();
		assertTrue(showsText("You need more gems."));
	}

	@Test
	public void paidPurchaseAppliesServersNewUserInfo() throws Exception {
		// The private billingService field is replaced by reflection, so that this purchase
		// reports PAID.
		Field billing = StoreManager.class.getDeclaredField("billingService");
		billing.setAccessible(true);
		billing.set(StoreManager.instance(), new PayingBillingService(activity));

		GameServerStandIn server = GameServerStandIn.start(0);
		ConfigManager.instance().setValue(ConfigManager.C_BASE_HOST, server.host());
		// The next processAppleStoreTransactions reply carries a new UserInfo with 25 gems, which
		// the purchase should put in place of the user from setUp.
		server.answerNext("processAppleStoreTransactions", new JSONObject(
				"{\"userInfo\": {\"type\": \"UserInfo\", \"favorAmount\": 25, \"userData\": {\"type\": \"UserData\"}}}"));
		try {
			GemStoreDialogView store = new GemStoreDialogView(activity);
			store.show();
			store.findViewById(R.id.item_view1).findViewById(R.id.buy_button).performClick();
			// The loop waits until the context's userInfo is a different object from setUp's, then
			// idles once more so the spinner and any remaining posted UI work are settled.
			StormApiBaseTest.waitFor(() -> GameContext.instance().userInfo != userInfo);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The server is stopped in finally so a failing step does not leave it running; its
			// recorded requests are still read after it stops.
			server.stop();
		}

		GameServerStandIn.Request request = server.requests("processAppleStoreTransactions").get(0);
		assertEquals("gems_1", request.params.get("productId"));
		// "paid-gems_1" is the receipt PayingBillingService builds from the product id, passed on
		// to the server unchanged.
		assertEquals("paid-gems_1", request.params.get("receipt"));
		assertEquals(25, GameContext.instance().userInfo.favorAmount);
		assertFalse(ViewUtil.isProcessingShowing());
		assertFalse(showsText("Purchase failed. Please try again."));
	}

	/**
	 * The store's billing service as if the player had paid, for the paid-path test only.
	 */
	static class PayingBillingService extends BillingService {
		PayingBillingService(Context context) {
			super(context);
		}

		@Override
		public void requestPurchase(final String productId, int quantity, final PurchaseListener listener) {
			// The answer is posted to the main looper instead of being called directly, so it
			// arrives later as an asynchronous billing answer would, and the test's waiting
			// delivers it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.purchaseFinished(productId, Outcome.PAID, "paid-" + productId);
				}
			});
		}
	}

	/**
	 * Casts without checking, so an id that is not a TextView throws ClassCastException.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window from the decor view, so message dialogs are found wherever they
	 * are attached.
	 */
	private boolean showsText(String text) {
		return findText(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search for a TextView whose full text equals the given text; isShown leaves out
	 * views that are hidden themselves or through an ancestor.
	 */
	private static boolean findText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (findText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
