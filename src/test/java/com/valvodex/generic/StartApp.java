package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import gameserver.GameServerStandIn;

/**
 * The app's start (not a test; README: mvn -q test -Dtest=StartApp): the server stand-in serves on
 * the default server setting, Robolectric creates the Application from the manifest, whose start-up
 * syncs with it, the launcher starts from its MAIN intent, and what its screen shows is printed and
 * saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Kept so the server can be stopped after the class.
	 */
	private static GameServerStandIn server;

	// Serving on the default server setting (GenServerURL) before Robolectric creates the Application,
	// so the app's own start-up catalog sync and server-info download reach it.
	@BeforeClass
	public static void startServer() throws Exception {
		// A fixed port, unlike TestSupport's port 0, because the app reads the default server
		// setting at start-up, before test code could point it elsewhere.
		server = GameServerStandIn.start(new File("stubs/gameserver/files"), 8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void start() throws Exception {
		// Waits for the start-up catalog attempt. The server date is set once the server info has
		// arrived.
		TestSupport.idleManager();
		TestSupport.await(() -> GenServerInfoManager.getSharedManager().getServerDate() != null);
		System.out.println("== start-up sync with " + GenAppUtils.getCatalogURL() + ": "
				+ GenVolumesManager.getSharedManager().getFamily().getVolumes().size() + " volumes, server date "
				+ GenServerInfoManager.getSharedManager().getServerDate());
		// Found from the manifest's MAIN intent, so no launcher class is named here.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getSimpleName());
		print(screen);
		// setup() lays out the decor view. A zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// There is no @After here, so the shared state is dropped by hand.
		TestSupport.reset();
	}

	private static void print(View view) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines are flattened, so each text prints on one line.
			System.out.println(((TextView) view).getText().toString().replace("\n", " / "));
		}
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				print(((ViewGroup) view).getChildAt(index));
			}
		}
	}
}
