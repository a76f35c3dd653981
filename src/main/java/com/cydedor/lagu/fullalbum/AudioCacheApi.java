/*
 * Declares what a bound client can ask of the audio cache, always naming the entry by its url. The
 * client reaches the implementing service through ServiceBinder, and AudioCacheMap reports each
 * status it stores through StatusListener.
 */
package com.cydedor.lagu.fullalbum;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on AudioCacheService, each on the entry of one url (the key).
 */
public interface AudioCacheApi {

	/**
	 * Told of each status change of an entry.
	 */
	interface StatusListener {
		/**
		 * Called from AudioCacheMap.setStatus while the map's lock is held.
		 */
		void setItemStatus(String key, CacheItem.Status status);
	}

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean queueDownload(String key);

	boolean deleteCache(String key);

	CacheItem getCacheItem(String key);

	boolean hasCacheEntry(String key);

	boolean isCachedFile(String key);

	String getCachePath(String key);

	String getCacheFileName(String key);

	String getCacheDirectory();

	void setPinned(String key, boolean pinned);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemProgress(String key, int progress);

	void setItemProgressStatus(String key, int progress, CacheItem.Status status);
}
