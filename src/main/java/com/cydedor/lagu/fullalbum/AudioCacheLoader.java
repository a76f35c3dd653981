/*
 * Runs as an IntentService, so requests are handled one at a time on a single worker thread, in
 * arrival order. It fills a fresh map of the cache size, with no delete callback, from the file.
 * The map is registered only after the whole read succeeds, so a read that fails partway never
 * replaces a registered map. The outcome goes out as a local broadcast that a receiver can match
 * by FILENAME.
 */
package com.cydedor.lagu.fullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named FILENAME into a new map, off the main thread, registers it
 * under that name and reports LOADED, FILE_NOT_FOUND or ERROR. Every report carries back FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String key = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
		String action = "com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.LOADED";
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		try (InputStream in = openFileInput(key)) {
			cache.read(in);
			AudioCacheService.putCache(key, cache);
		} catch (FileNotFoundException e) {
			action = "com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cydedor.lagu.fullalbum.extra.FILENAME", key);
		result.putExtra("com.cydedor.lagu.fullalbum.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
