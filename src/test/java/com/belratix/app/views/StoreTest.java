package com.belratix.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.billing.BillingService;
import com.belratix.casual.models.UserInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		activity = Robolectric.buildActivity(S8ActivityBase.class).setup().get();
		StoreManager.instance().setContext(activity);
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
		constants.discountCoinPackageProductId = "coins_1";
		gc.appConstants = constants;
		gc.appStrings = new StormHashMap();
		gc.appStrings.put("ERROR:INSUFFICIENT_GEMS", "You need more gems.");
		gc.isIapDisabled = 0;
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
		assertEquals(StringUtil.stringWithAmount(50), text(second, R.id.points_label));
	}

	@Test
	public void coinStoreRatesPackagesAgainstCheapestPackage() {
		CoinsStoreDialogView store = new CoinsStoreDialogView(activity, true);
		View cheapest = store.findViewById(R.id.item_view1);
		View bigger = store.findViewById(R.id.item_view2);

		// 3.99 buys two 500-coin packs: 1200 instead of 1000 coins is 20% more.
		assertEquals(View.VISIBLE, bigger.findViewById(R.id.sale).getVisibility());
		assertEquals("20%", text(bigger, R.id.sale_percent_label));
		assertEquals(StringUtil.stringWithAmount(1000), text(bigger, R.id.discounted_old_points_label));
		assertEquals(View.VISIBLE, cheapest.findViewById(R.id.normal).getVisibility());
	}

	@Test
	public void withIapOffStoreListsPointPackagesThatCannotBeBought() {
		AppConfig.ENABLE_IAP = false;
		GameContext.instance().androidPointPackages = new StormHashMap();
		GameContext.instance().androidPointPackages.put("300", 2.99f);
		GameContext.instance().androidPointPackages.put("100", 0.99f);

		GemStoreDialogView store = new GemStoreDialogView(activity);
		store.show();
		View first = store.findViewById(R.id.item_view1);
		assertEquals(StringUtil.stringWithAmount(100), text(first, R.id.points_label));
		assertTrue(text(first, R.id.price_label).contains("0.99"));
		assertEquals(StringUtil.stringWithAmount(300), text(store.findViewById(R.id.item_view2), R.id.points_label));

		first.findViewById(R.id.buy_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(showsText("Your device does not support in-app purchases."));
		assertFalse(ViewUtil.isProcessingShowing());
	}

	@Test
	public void unpaidPurchaseFailsClearsSpinnerAndCreditsNothing() {
		GemStoreDialogView store = new GemStoreDialogView(activity);
		store.show();
		store.findViewById(R.id.item_view1).findViewById(R.id.buy_button).performClick();
		assertTrue(ViewUtil.isProcessingShowing());

		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(showsText("Purchase failed. Please try again."));
		assertFalse(ViewUtil.isProcessingShowing());
		assertSame(userInfo, GameContext.instance().userInfo);
		assertEquals(5, userInfo.favorAmount);
		assertEquals(100, userInfo.getCash());
		assertTrue(StoreManager.instance().readyForTransaction());
	}

	@Test
	public void outOfGemsOfferPicksCoveringPackAndEndsUnpaid() {
		// 30 gems short: the 20-gem pack doesn't cover it, the 50-gem one does.
		DialogView offer = OutOfCurrencyDialogView.viewForCost(activity, 0, 35);
		assertTrue(offer instanceof OutOfGemDialogView);
		assertEquals("gems_2", ((OutOfGemDialogView) offer).product.id);

		offer.show();
		offer.findViewById(R.id.buy_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(showsText("Purchase failed. Please try again."));
		assertFalse(ViewUtil.isProcessingShowing());
		assertEquals(5, userInfo.favorAmount);

		// Without in-app billing the offer is the insufficient-gems message.
		StoreManager.instance().close();
		DialogView message = OutOfCurrencyDialogView.viewForCost(activity, 0, 35);
		message.show();
		assertTrue(showsText("You need more gems."));
	}

	@Test
	public void paidPurchaseAppliesServersNewUserInfo() throws Exception {
		Field billing = StoreManager.class.getDeclaredField("billingService");
		billing.setAccessible(true);
		billing.set(StoreManager.instance(), new PayingBillingService(activity));

		final String[] request = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/api/processAppleStoreTransactions", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				request[0] = URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8");
				byte[] reply = ("{\"success\":true,\"userInfo\":{\"type\":\"UserInfo\",\"favorAmount\":25,"
						+ "\"userData\":{\"type\":\"UserData\"}}}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream os = exchange.getResponseBody();
				os.write(reply);
				os.close();
			}
		});
		server.start();
		Object host = ConfigManager.instance().getValue(ConfigManager.C_BASE_HOST);
		try {
			ConfigManager.instance().setValue(ConfigManager.C_BASE_HOST, "localhost:" + server.getAddress().getPort());

			GemStoreDialogView store = new GemStoreDialogView(activity);
			store.show();
			store.findViewById(R.id.item_view1).findViewById(R.id.buy_button).performClick();

			for (int i = 0; i < 250 && GameContext.instance().userInfo == userInfo; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
			ConfigManager.instance().setValue(ConfigManager.C_BASE_HOST, host);
		}

		assertNotNull(request[0]);
		assertTrue(request[0].contains("productId=gems_1"));
		assertTrue(request[0].contains("receipt=paid-gems_1"));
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
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.purchaseFinished(productId, Outcome.PAID, "paid-" + productId);
				}
			});
		}
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private boolean showsText(String text) {
		return findText(activity.getWindow().getDecorView(), text);
	}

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
