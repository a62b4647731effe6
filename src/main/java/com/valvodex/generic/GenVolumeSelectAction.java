package com.valvodex.generic;

/**
 * The actions the volume info screen offers for a volume.
 */
public enum GenVolumeSelectAction {
	/**
	 * The info screen adds its buttons in this same order.
	 */
	Open, Download, Purchase, Synchronize, Unhide
}
