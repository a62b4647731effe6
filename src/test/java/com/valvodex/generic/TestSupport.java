package com.valvodex.generic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import gameserver.GameServerStandIn;

/**
 * Test helpers: waiting for the app's threads, the server stand-in, and a fresh framework for each
 * test (Robolectric keeps static state between the tests of one JVM).
 */
public final class TestSupport {
	private static GameServerStandIn server;

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static void await(BooleanSupplier condition) {
		// The deadline is ten seconds. The main looper is idled each pass because the app's
		// threads post their results to it.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The short sleep lets worker threads make progress between polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	/** Collects the user infos of the notifications posted under the name (an empty map for none). */
	public static List<Map> observe(String name) {
		List<Map> posted = new ArrayList<>();
		GenNotificationCenter.getSharedCenter().addObserver(name, null, notification ->
				posted.add(notification.getUserInfo() != null ? notification.getUserInfo() : new HashMap<>()));
		return posted;
	}

	/** Waits until the purchase manager's start-up catalog attempt is over. */
	public static GenInAppPurchaseManager idleManager() {
		GenInAppPurchaseManager manager = GenInAppPurchaseManager.getSharedManager();
		manager.runOnWorkerThread(() -> { }, false);  // the attempt has started
		// Both must hold: the catalog state is idle and no product download is still running.
		await(() -> manager.getCatalogUpdateState() == GenInAppPurchaseManager.CatalogUpdateState.kIdle && !manager.isDownloadingProducts());
		return manager;
	}

	/** Starts the server stand-in and points the server setting at it. */
	public static void startServer() throws java.io.IOException {
		// Port 0 picks any free port. The base URL is stored so the app's requests reach this
		// server.
		server = GameServerStandIn.start(new File("stubs/gameserver/files"), 0);
		GenericApplication.getUserDefaults().edit().putString("ServerURL", server.getBaseURL()).commit();
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Reads the volumes again from their store, as after a restart. */
	public static void restartVolumes() throws Exception {
		java.lang.reflect.Field field = GenVolumesManager.class.getDeclaredField("shared");
		field.setAccessible(true);
		// Nulling the shared instance makes the next getSharedManager build it again.
		field.set(null, null);
	}

	/** Ends the test: stops the server and drops the framework's shared objects. */
	public static void reset() throws Exception {
		stopServer();
		// Test purchases are held statically and would leak into the next test.
		BillingClient.clearTestPurchases();
		// The server is stopped first. Then each shared instance is nulled, so the next test
		// builds fresh ones.
		for (Class<?> shared : new Class<?>[]{GenInAppPurchaseManager.class, GenVolumesManager.class, GenNotificationCenter.class,
				GenNetworkManager.class, GenServerInfoManager.class}) {
			java.lang.reflect.Field field = shared.getDeclaredField("shared");
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
