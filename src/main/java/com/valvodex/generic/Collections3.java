/*
 * Swaps a null map for the shared, unmodifiable empty map; any other map is returned unchanged.
 */
package com.valvodex.generic;

import java.util.Collections;
import java.util.Map;

/**
 * Collection helpers.
 */
public final class Collections3 {
	private Collections3() {
	}

	public static <K, V> Map<K, V> emptyMapIfNull(Map<K, V> map) {
		return map == null ? Collections.<K, V>emptyMap() : map;
	}
}
