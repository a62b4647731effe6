package com.valvodex.generic;

import android.content.Context;

/**
 * Colour and size helpers for drawing.
 */
public final class GenGraphicUtils {
	/**
	 * Density-independent pixels: callers scale it by the display density.
	 */
	private static final int PUZZLE_LARGE_THUMBNAIL_SIZE = 120;

	private GenGraphicUtils() {
	}

	public static int colorRes(Context context, int colorId) {
		// Context.getColor needs API 23 or later.
		return context.getColor(colorId);
	}

	/**
	 * The large puzzle thumbnail's side, in density-independent pixels.
	 */
	public static int getPuzzleLargeThumbnailSize() {
		return PUZZLE_LARGE_THUMBNAIL_SIZE;
	}
}
