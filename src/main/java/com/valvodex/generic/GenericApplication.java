package com.valvodex.generic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.valvodex.generic.GenVolumesManager.Volume;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Base of the game's application: the generic framework's setup, the built-in volumes, and the
 * map from generic classes to the game's concrete ones.
 */
public abstract class GenericApplication extends Application {
	private static final String FIRST_TIME_ACTIONS_DONE = "FirstTimeActionsDone";

	private static GenericApplication instance;

	protected Map<String, Class<?>> concreteClasses = new HashMap<>();
	protected int builtinVolumesCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before appInitialize, because the static getters below read it. They fail if called
		// before onCreate.
		instance = this;
		appInitialize();
	}

	/**
	 * Starts the framework's services and stores the built-in volumes.
	 */
	protected void appInitialize() {
		GenNetworkManager.getSharedManager().startMonitoring();
		GenServerInfoManager.getSharedManager().update();
		// A failure here is only logged, and the app starts without the built-in volumes.
		try {
			builtinVolumes();
		} catch (Exception e) {
			Log.w("Built-in volumes failed: %s", e.getMessage());
		}
	}

	protected abstract void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException;

	/**
	 * The built-in volumes come first in the family, in the order given.
	 */
	protected void orderBuiltinVolumes(ArrayList<Volume> volumes) {
		for (int index = 0; index < volumes.size(); index++) {
			// Orders are negative so they sort before the others. For example, three volumes get
			// -3, -2 and -1.
			volumes.get(index).setOrder(index - volumes.size());
		}
	}

	public abstract Bitmap[] generatePuzzleThumbnails(String puzzleXML, String saveXML);

	public abstract float calculatePuzzleProgress(String puzzleXML, String saveXML);

	/**
	 * Runs once, on the first launch, from the first screen; marks the first launch done.
	 */
	protected void firstTimeActions(Activity activity) {
		// Overrides must call this, or the actions run again on every launch. apply writes the
		// flag in the background.
		getUserDefaults().edit().putBoolean(FIRST_TIME_ACTIONS_DONE, true).apply();
	}

	/**
	 * Called by every screen as it is created: only the first screen of the very first launch runs
	 * the first-time actions.
	 */
	static void checkFirstTimeActions(Activity activity) {
		// Until the flag is stored, each new screen runs the actions again.
		if (!getUserDefaults().getBoolean(FIRST_TIME_ACTIONS_DONE, false)) {
			instance.firstTimeActions(activity);
		}
	}

	public static Context getAppContext() {
		return instance;
	}

	public static SharedPreferences getUserDefaults() {
		// Stored values live under this file name, and renaming it loses them.
		return instance.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	}

	public static int getBuiltinVolumesCount() {
		return instance.builtinVolumesCount;
	}

	public static Class<?> getConcreteClass(Class<?> genericClass) {
		// Keyed by the fully qualified name. Without an entry, the generic class itself is used.
		Class<?> concreteClass = instance.concreteClasses.get(genericClass.getName());
		return concreteClass != null ? concreteClass : genericClass;
	}

	/**
	 * Creates the concrete class of a generic one, with the constructor that takes the given
	 * arguments (none when args is null).
	 */
	public static Object createConcreteObject(Class<?> genericClass, Object[] args) {
		try {
			// Picks the first public constructor with the same number of parameters. Their types
			// are not compared.
			for (Constructor<?> constructor : getConcreteClass(genericClass).getConstructors()) {
				if (constructor.getParameterCount() == (args == null ? 0 : args.length)) {
					return args == null ? constructor.newInstance() : constructor.newInstance(args);
				}
			}
		} catch (ReflectiveOperationException e) {
			Log.w("Cannot create %s: %s", genericClass.getName(), e.getMessage());
		}
		// Returns null when no constructor matches or construction fails.
		return null;
	}
}
