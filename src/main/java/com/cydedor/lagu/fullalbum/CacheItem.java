/*
 * Holds one url's download state as package-visible fields that AudioCacheMap sets and serializes.
 */
package com.cydedor.lagu.fullalbum;

/**
 * One entry of an AudioCacheMap: the state of one url's file.
 */
public class CacheItem {

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	Status status = Status.READY;
	int progress;
	String fileName = "";
	/**
	 * Set once the file is whole; a downloaded (pinned) entry is never dropped by the size limit.
	 */
	boolean downloaded;

	/**
	 * Each call returns a new READY item.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
