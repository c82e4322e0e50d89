package com.squareup.picasso;

/**
 * Lives in Picasso's package to reach its package-private memory cache.
 */
public class Clear {
	/** Empties picasso's memory cache, so images that changed on disk are read again. */
	public static void ClearCache(Picasso picasso) {
		picasso.cache.clear();
	}
}
