package com.valvodex.generic;

import android.util.DisplayMetrics;

/**
 * Device and server facts.
 */
public final class GenAppUtils {
	private GenAppUtils() {
	}

	public static boolean isDeviceTablet() {
		// Uses the 600 dp smallest-width threshold. Smallest width does not change with rotation,
		// so the answer is the same in both orientations.
		return GenericApplication.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isDevicePhone() {
		return !isDeviceTablet();
	}

	public static DisplayMetrics getDisplayMetrics() {
		return GenericApplication.getAppContext().getResources().getDisplayMetrics();
	}

	public static String getFamilyName() {
		return GenericApplication.getAppContext().getString(R.string.GenFamilyName);
	}

	/**
	 * The game server's address for a method: the server setting (user default "ServerURL", else
	 * the string resource) followed by the method.
	 */
	public static String getFullServerURL(String method) {
		// A ServerURL user default overrides the built-in server. The method is appended with no
		// separator, so the server string must end with its own separator.
		String server = GenericApplication.getUserDefaults().getString("ServerURL", GenericApplication.getAppContext().getString(R.string.GenServerURL));
		return server + method;
	}

	public static String getCatalogURL() {
		return getFullServerURL("catalog.plist");
	}
}
