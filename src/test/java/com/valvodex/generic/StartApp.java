package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The app's start (not a test; README: mvn -q test -Dtest=StartApp): Robolectric creates the
 * Application from the manifest, the server stand-in runs, the launcher starts from its MAIN
 * intent, and what its screen shows is printed and saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSupport.idleManager();
		TestSupport.startServer();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// The screen coming to the front starts the catalog synchronization with the server.
		java.util.List<java.util.Map> catalogUpdated = TestSupport.observe("systemCatalogUpdated");
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		TestSupport.await(() -> !catalogUpdated.isEmpty());

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getSimpleName() + " (catalog: " + GenVolumesManager.getSharedManager().getFamily().getVolumes().size() + " volumes)");
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		TestSupport.reset();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText().toString().replace("\n", " / "));
		}
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				print(((ViewGroup) view).getChildAt(index));
			}
		}
	}
}
