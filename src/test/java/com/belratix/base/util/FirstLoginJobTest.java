package com.belratix.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;
import com.google.android.c2dm.C2DMBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GameServerStandIn;

/**
 * Jobs: the install referrer and push registration, from the launch. The store's referrer
 * broadcast, received before the first start, goes with the first login as refId; the login's
 * push sender gets a registration id from the push service, which is sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class FirstLoginJobTest {

	@Test
	public void firstLoginSendsTheReferrerAndThePushRegistration() throws Exception {
		try (AppHost host = new AppHost()) {
			GameServerStandIn server = host.startServer();
			server.world().put("c2dmSenderId", "push@game.example");
			Application app = RuntimeEnvironment.getApplication();
			app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
					.putExtra("referrer", "utm_source=ad&utm_campaign=spring"));
			host.pump(100);
			host.androidId(AppHost.ANDROID_ID);
			host.launch();
			assertTrue(host.pumpUntil(() -> server.requests("setDeviceToken").size() == 1, 60000));

			assertEquals("android:utm_source=ad&utm_campaign=spring", server.requests("login").get(0).params.get("refId"));
			assertEquals(C2DMBaseReceiver.registerC2DM(app, "push@game.example"),
					server.requests("setDeviceToken").get(0).params.get("deviceToken"));
		}
	}
}
