/*
 * Serializes the map held under FILENAME to a private file, replacing any earlier content, on an
 * IntentService worker thread. Before any work it puts itself in the foreground through
 * startForeground, which AudioCacheUpdater also uses. The result goes out as a local broadcast
 * carrying FILENAME, so the requester can match it.
 */
package com.cydedor.lagu.fullalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, off the main
 * thread, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must be in the foreground at once; the
	 * notification is on AudioCacheService's channel. AudioCacheUpdater uses it too, with its own id.
	 */
	static void startForeground(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent reaches onHandleIntent, so the
		// notification is up before any writing; id 1 keeps it apart from the updater's id 2.
		startForeground(this, 1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String key = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(key);
		String action = "com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.SAVED";
		// With no map registered nothing is written, so an older file of that name stays as it
		// was.
		if (cache == null) {
			action = "com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.ERROR";
		} else {
			try (OutputStream out = openFileOutput(key, MODE_PRIVATE)) {
				cache.write(out);
			} catch (IOException e) {
				action = "com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cydedor.lagu.fullalbum.extra.FILENAME", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
