/*
 * Routes named notifications through one shared center to observers registered by name and,
 * optionally, by sender. Posting compares each registration's name and sender against the post,
 * then calls every match in registration order with a notification that carries the caller's map.
 */
package com.valvodex.generic;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Named notifications between the parts of the app. Observers are called on the main thread: a
 * notification posted from another thread is handed to it.
 */
public class GenNotificationCenter {
	private static GenNotificationCenter shared = null;

	public interface Observer {
		void onNotification(Notification notification);
	}

	public static class Notification {
		private final Map userInfo;

		Notification(Map userInfo) {
			this.userInfo = userInfo;
		}

		public Map getUserInfo() {
			return userInfo;
		}
	}

	private static class Registration {
		final String name;
		final Object sender;
		final Observer observer;

		Registration(String name, Object sender, Observer observer) {
			this.name = name;
			this.sender = sender;
			this.observer = observer;
		}
	}

	/**
	 * Guarded by this; kept in registration order, and the same observer may be registered more
	 * than once.
	 */
	private final List<Registration> registrations = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized GenNotificationCenter getSharedCenter() {
		if (shared == null) {
			shared = new GenNotificationCenter();
		}
		return shared;
	}

	/**
	 * Registers an observer for a name; a null sender means notifications from any sender.
	 */
	public synchronized void addObserver(String name, Object sender, Observer observer) {
		registrations.add(new Registration(name, sender, observer));
	}

	public synchronized void removeObserver(Observer observer) {
		// Compares by identity and drops every registration of that observer, whatever its name or
		// sender.
		registrations.removeIf(registration -> registration.observer == observer);
	}

	public void postNotification(String name, Object sender, Map userInfo) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Re-runs this method on the main looper, where the check passes and delivery happens.
			mainHandler.post(() -> postNotification(name, sender, userInfo));
			return;
		}
		Notification notification = new Notification(userInfo);
		// Matches are copied under the lock and called outside it, so an observer may add or
		// remove observers without blocking or changing the list being walked.
		List<Registration> matching = new ArrayList<>();
		synchronized (this) {
			for (Registration registration : registrations) {
				// Senders compare by identity, not by equals.
				if (registration.name.equals(name) && (registration.sender == null || registration.sender == sender)) {
					matching.add(registration);
				}
			}
		}
		for (Registration registration : matching) {
			registration.observer.onNotification(notification);
		}
	}
}
