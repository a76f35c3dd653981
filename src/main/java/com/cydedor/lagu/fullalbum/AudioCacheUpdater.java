/*
 * Prefers the map registered under AUDIO_CACHE_FILENAME, so a map still in memory is changed in
 * place. Otherwise it reads the file if one exists, or starts from an empty map, which is never
 * registered. Either way the whole map is then written back to that file.
 */
package com.cydedor.lagu.fullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded with PATH's file name in the map of AUDIO_CACHE_FILENAME, which is written back.
 * Reports SAVED or ERROR with all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.KEY");
		String path = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.PATH");
		Intent result = new Intent("com.cydedor.lagu.fullalbum.AudioCacheUpdater.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all incoming extras lets the receiver match the report to its KEY and PATH.
		result.putExtras(intent);
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
				if (getFileStreamPath(fileName).exists()) {
					try (InputStream in = openFileInput(fileName)) {
						cache.read(in);
					}
				}
			}
			// The status is set last because setStatus is what notifies a listener, and by then
			// the downloaded flag and the file name are already in place.
			cache.setDownloaded(key, true);
			cache.setFileName(key, new File(path).getName());
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				cache.write(out);
			}
		} catch (IOException e) {
			result.setAction("com.cydedor.lagu.fullalbum.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
