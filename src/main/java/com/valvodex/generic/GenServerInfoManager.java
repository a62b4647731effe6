package com.valvodex.generic;

import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.Date;

/**
 * The game server's date and news, read from its server-info document; their arrival is posted as
 * systemConfigUpdated.
 */
public class GenServerInfoManager {
	private static GenServerInfoManager shared = null;

	private Date serverDate = null;
	private String news = "";

	public static synchronized GenServerInfoManager getSharedManager() {
		if (shared == null) {
			shared = new GenServerInfoManager();
		}
		return shared;
	}

	public void update() {
		// A failed download is ignored; the previous date and news stay.
		new GenURLConnection("ServerInfo", (key, success, data) -> {
			if (!success) {
				return;
			}
			try {
				NSDictionary info = (NSDictionary) PropertyListParser.parse(data);
				// A missing or non-date Date throws here, so the whole document is dropped and
				// nothing changes.
				serverDate = ((NSDate) info.objectForKey("Date")).getDate();
				NSObject newsObject = info.objectForKey("News");
				// A document without News clears the news to empty.
				news = newsObject != null ? newsObject.toString() : "";
				// Runs on the main thread and is posted only after the whole document was read.
				GenNotificationCenter.getSharedCenter().postNotification("systemConfigUpdated", this, null);
			} catch (Exception e) {
				Log.w("Server info unreadable: %s", e.getMessage());
			}
		}).execute(GenAppUtils.getFullServerURL("serverinfo.plist"));
	}

	/**
	 * The server's date, the device's until the server has answered.
	 */
	public Date getServerDate() {
		return serverDate != null ? serverDate : new Date();
	}

	public String getNews() {
		return news;
	}
}
