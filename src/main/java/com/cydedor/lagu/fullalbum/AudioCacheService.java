/*
 * Keeps an AudioCacheMap of audio downloads for one current cache file, and drives the downloader,
 * saver, loader and updater services by intent, re-broadcasting their results locally under
 * AudioCache actions. download() marks an item QUEUED, starts FileDownloader under a foreground
 * notification and records the url in pendingUrls. FileDownloaderReceiver then updates status and
 * progress and counts finished downloads down; when none are left it saves the map if changed and
 * leaves the foreground. Maps are also kept by file name in a static registry that outlives the
 * service, and savingFileName and loadingFileName make repeat save or load requests for the same
 * file wait until a result broadcast clears them.
 */
package com.cydedor.lagu.fullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheApi to bound clients through the binder returned by onBind, and also handles
 * started intents in onStartCommand; the two paths share the same cacheMap and bookkeeping.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static, so its entries outlive this service instance. It is created lazily by putCache, so
	 * getCache returns null until the first put. startSaver stores a map here before sending only
	 * its key in the intent.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * All four receivers are created and registered in onCreate and unregistered and nulled in
	 * onDestroy; the null checks there register each one at most once per instance.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Both times are wall-clock milliseconds, and the cache counts as changed only while
	 * lastChangeTime is later. For example, a status change at 1000 followed by a save started at
	 * 1500 leaves nothing to save, once it is SAVED, until the next change.
	 */
	private long lastChangeTime;
	/**
	 * Set from saveStartTime only when the saver reports SAVED for the name in savingFileName;
	 * stays 0 until then, so any change stamped after creation counts as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Stamped in startSaver just before the saver is started.
	 */
	private long saveStartTime;
	/**
	 * Key of the save in flight. startSaver ignores a second request for the same key while it is
	 * set, and saver results for any other name are dropped. It is reset to "" on each saver
	 * result for this name and in onCreate and onDestroy.
	 */
	private String savingFileName;
	/**
	 * Key of the load in flight, kept the same way as savingFileName: startLoad ignores a repeat
	 * of it, and loader CANCELLED, ERROR or FILE_NOT_FOUND results only count when they name it.
	 */
	private String loadingFileName;
	/**
	 * Key the current cacheMap is registered under; "" until setCurrentFile runs. It goes with
	 * every download as AUDIO_CACHE_FILENAME, so a downloader result can be matched to the map
	 * that asked for it, even after a switch.
	 */
	String currentFileName = "";
	/**
	 * When non-empty at a saver result, that file is loaded next. startLoad clears it once it
	 * starts loading that same name.
	 */
	private String queuedFileName = "";
	/**
	 * Urls whose results still count toward activeDownloads. It is created lazily by
	 * addPendingUrl, and each removal site sets it back to null once it empties, so null and empty
	 * mean the same thing to isPending.
	 */
	private Set<String> pendingUrls;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of foreground downloads started by download(). Each result for a pending url takes
	 * one off, clamped at 0. At 0 the map is saved if changed and the foreground is stopped.
	 * Example: two downloads give 2; a DOWNLOADED for one leaves 1 and stays foreground; an ERROR
	 * for the other gives 0, saves and stops.
	 */
	private int activeDownloads;

	/**
	 * When non-null, statusCallback forwards each status change here after sending its local
	 * broadcast.
	 */
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Given to each map created or adopted here. A successful delete becomes a DELETED broadcast;
	 * a failure becomes an ERROR broadcast carrying a localized message with the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String key, String path, boolean deleted) {
			if(deleted) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
				AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built during field initialisation, before statusCallback below exists, so it starts without
	 * a status listener; onCreate and setCurrentFile attach it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteCallback);
	/**
	 * Every status change on an attached map passes through here. It stamps lastChangeTime, which
	 * is what makes isCacheChanged true, then broadcasts STATUS_CHANGE with the status name and
	 * key. It needs localBroadcastManager, which is only set in onCreate.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public final void setItemStatus(final String key, final CacheItem.Status status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cydedor.lagu.fullalbum.extra.STATUS", status.name());
			intent.putExtra("com.cydedor.lagu.fullalbum.extra.FILE", key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
			if(AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.setItemStatus(key, status);
			}
		}
	};
	LocalBroadcastManager localBroadcastManager;

	/**
	 * The same value is passed to every AudioCacheMap this class creates.
	 */
	static int getCacheSize() {
		return 1024;
	}

	/**
	 * The count goes up before startForeground. PROGRESS updates later reuse the same notification
	 * id, so they replace this notification rather than adding another.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty key is ignored. A null cache removes the entry instead of storing it, since
	 * ConcurrentHashMap does not accept null values.
	 */
	public static void putCache(String key, AudioCacheMap cache) {
		if(key==null || key.length()<=0) return;
		if(caches==null) {
			caches = new ConcurrentHashMap<>();
		}
		if(caches != null) {
			if(cache!=null) {
				caches.put(key, cache);
			} else {
				caches.remove(key);
			}
		}
	}

	/**
	 * Records a "notfound_" flag for the key in the private "AudioCacheService" preferences; apply
	 * writes it asynchronously. A null or empty key writes nothing.
	 */
	private static void markNotFound(Context context, String key) {
		if(key==null || key.length()<=0) return;
		SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putBoolean("notfound_"+key, true);
				editor.apply();
			}
		}
	}

	/**
	 * A null or empty key, a null map, or the key already being saved does nothing. A different
	 * key replaces savingFileName, so the earlier save's result is then ignored. ContextCompat
	 * starts it as a foreground service on API 26 and above, and as a plain service below that.
	 */
	private void startSaver(final String key, final AudioCacheMap cache) {
		if(key!=null && key.length()>0 && cache!=null && !key.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCache(key, cache);
			intent.putExtra("com.cydedor.lagu.fullalbum.extra.FILENAME", key);
			savingFileName = key;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Null for a null or empty key, or before the registry exists.
	 */
	public static AudioCacheMap getCache(String key) {
		return (key==null || key.length()<=0 || caches == null) ? null : caches.get(key);
	}

	/**
	 * Saves under currentFileName only when something changed since the last completed save. While
	 * currentFileName is still "", startSaver ignores the request.
	 */
	private void saveCurrent() {
		if(isCacheChanged()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI", from);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times start at 0, so a fresh instance has nothing to save until a status change stamps
	 * lastChangeTime.
	 */
	private boolean isCacheChanged() {
		return lastChangeTime>lastSaveTime;
	}

	/**
	 * Built once, on the "audio_cache" channel that onCreate creates on API 26 and above, and then
	 * reused. Text and progress set on it carry over: download() resets the text to "", but a
	 * progress bar set by an earlier PROGRESS stays until replaced.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet keeps one copy of each url, so a url reported twice is still removed by a single
	 * result.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls==null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Unlike saveCurrent, this saves without checking isCacheChanged, and it may store the current
	 * map under a key other than currentFileName.
	 */
	final void startSave(String key) {
		startSaver(key, cacheMap);
	}

	/**
	 * This and the two setters below forward to the current map. cacheMap is null after onDestroy,
	 * so calls made then do nothing.
	 */
	public final void setItemProgress(String key, int progress) {
		if(cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
		if(cacheMap != null) {
			cacheMap.setProgressAndStatus(key, progress, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if(cacheMap != null) {
			this.cacheMap.setStatus(key, status);
		}
	}

	final void broadcastDownloaded(final String url, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI", url);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * With no map registered under key, a fresh empty map is registered and a load from disk is
	 * started; its LOADED result comes back here for the current name. With a map registered, that
	 * map is adopted and rewired to this service's callbacks. If mergeAndDelete is set, the
	 * outgoing map is first merged into it.
	 */
	final void setCurrentFile(final String key, final boolean mergeAndDelete) {
		final AudioCacheMap cache = getCache(key);
		if (cache == null) {
			cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteCallback);
			cacheMap.statusListener = statusCallback;
			AudioCacheService.putCache(key, cacheMap);
			startLoad(key);
		} else {
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusCallback;
			if(mergeAndDelete && cacheMap!=null && cache!=cacheMap) {
				cache.merge(cacheMap);
			}
			cacheMap = cache;
		}
		currentFileName = key;
	}

	/**
	 * Returns true when the url is already pending, already cached with its file present, or
	 * handed to the downloader. Returns false with no map, a null or empty key, or no
	 * connectivity. Example: overwrite false, a cached entry, and its file on disk give READY and
	 * ALREADY_IN_CACHE with no download. If that file is gone, it is downloaded again.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isPending(key)) return true;
		if(this.cacheMap != null && key != null && key.length() > 0) {
			if(!overwrite && this.cacheMap.isCached(key)) {
				// Already in cache.
				String cacheFilePath = this.cacheMap.getPath(key);
				if(new File(cacheFilePath).exists()) {
					this.cacheMap.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, cacheFilePath);
					return true;
				}
			}
			// Without connectivity nothing is queued and the item's status is left as it was.
			if(ConnectivityChecker.isAvailable()) {
				this.cacheMap.setStatus(key, CacheItem.Status.QUEUED);
				// The result of mkdirs is ignored; it returns false when the directory already
				// exists.
				new File(cacheMap.getDirectory()).mkdirs();
				// The file name is assigned before getPath is read for TO_PATH below.
				this.cacheMap.setFileName(key, this.cacheMap.createFileName(key));
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI", key);
				intent.putExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH", this.cacheMap.getPath(key));
				intent.putExtra("com.cydedor.lagu.fullalbum.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.cydedor.lagu.fullalbum.extra.AUTOPLAY", autoplay);
				// Ties the result to the map current at this moment; FileDownloaderReceiver
				// compares it with currentFileName when results arrive.
				intent.putExtra("com.cydedor.lagu.fullalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.cydedor.lagu.fullalbum.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent!=null) {
					intent.putExtra("com.cydedor.lagu.fullalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.cydedor.lagu.fullalbum.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.cydedor.lagu.fullalbum.extra.UNACCEPTABLE_MIME_TYPES", list);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Foreground starts and is counted only here, where the url is handed to the
				// downloader, whose result takes the count off again.
				startForegroundNotification(notification);
				startService(intent);
				// Added after the service is started. Its result removes it again and takes one
				// off activeDownloads.
				addPendingUrl(key);
				return true;
			}
		}
		return false;
	}

	public final String getCacheDirectory() {
		// Gives "" once the map has been dropped in onDestroy.
		return (cacheMap != null) ? cacheMap.getDirectory() : "";
	}

	/**
	 * A null or empty key, or the name already loading, does nothing. The loader is started as a
	 * plain service, not a foreground one. Clearing queuedFileName here keeps the saver receiver
	 * from loading the same name a second time.
	 */
	final void startLoad(final String key) {
		if(key!=null && key.length()>0 && !key.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.cydedor.lagu.fullalbum.extra.FILENAME", key);
			loadingFileName = key;
			startService(intent);
			if(key.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI", url);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Maps straight to setDownloaded on the current map; does nothing after onDestroy.
	 */
	public final void setPinned(String key, boolean pinned) {
		if(cacheMap != null) {
			cacheMap.setDownloaded(key, pinned);
		}
	}

	/**
	 * Sends ERROR with an empty FILE and no ERROR_MESSAGE, which is how it differs from
	 * broadcastErrorFor.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-safe for both the set and the url.
	 */
	final boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Never overwrites and never autoplays, so a url already cached with its file present is only
	 * reported as ALREADY_IN_CACHE.
	 */
	public final boolean queueDownload(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Returns true whenever the key is cached in the current map, even if the path is empty and
	 * nothing is done, or the delete is still running in the background. Otherwise it returns
	 * false. The map is captured in cache before the delete starts.
	 */
	public final boolean deleteCache(String key) {
		final AudioCacheMap cache = this.cacheMap;
		if (this.cacheMap != null && key != null && key.length() > 0) {
			if (this.cacheMap.isCached(key)) {
				final String path = this.cacheMap.getPath(key);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onDeleted(boolean result) {
								// The map is the one the file was in, which stays even once
								// the service is destroyed.
								if (result) {
									cache.setDownloaded(key, false);
									cache.setStatus(key, CacheItem.Status.READY);
									AudioCacheService.this.broadcastDeleted(key, path);
								} else {
									AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(new String[]{path});
					} else {
						// The file is already gone, so the entry is reset at once and no DELETED
						// broadcast is sent.
						this.cacheMap.setDownloaded(key, false);
						this.cacheMap.setStatus(key, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final CacheItem getCacheItem(String key) {
		// Gives CacheItem.empty() rather than null once the map has been dropped.
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean hasCacheEntry(String key) {
		// hasCacheEntry checks that the map has an entry; isCachedFile below asks the map's
		// isCached instead, which download and deleteCache use to decide whether a file exists to
		// reuse or delete.
		return cacheMap != null && cacheMap.contains(key);
	}

	public final boolean isCachedFile(String key) {
		return cacheMap != null && cacheMap.isCached(key);
	}

	public final String getCachePath(String key) {
		return (cacheMap != null) ? cacheMap.getPath(key) : "";
	}

	public final String getCacheFileName(String key) {
		return (cacheMap != null) ? cacheMap.getFileName(key) : "";
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for cancelled saves and cancelled loads alike; only the file name tells them apart.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydedor.lagu.fullalbum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned on each bind.
		return new ServiceBinder<>(this);
	}

	/**
	 * The channel must exist before the first notification is built on "audio_cache" on API 26 and
	 * above. It is low importance, hidden on the lock screen, and has no badge, lights or
	 * vibration.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A missing map, or the shared EMPTY placeholder, is replaced so the listener assignment
		// below never writes into EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteCallback);
		}
		// The field initializer ran before statusCallback existed, so the listener is attached
		// here.
		cacheMap.statusListener = statusCallback;
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saveFilter = new IntentFilter("com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
				// Any save a previous instance had in flight no longer blocks a new save of the
				// same key.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loadFilter = new IntentFilter("com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.cydedor.lagu.fullalbum.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.cydedor.lagu.fullalbum.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.cydedor.lagu.fullalbum.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so no result arrives during teardown. saveCurrent runs
	 * after savingFileName is cleared, so the guard in startSaver cannot block it, and before
	 * cacheMap is nulled, because it reads it. The map may stay in the static registry, so its
	 * callbacks are detached to stop it calling into this destroyed instance.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.cydedor.lagu.fullalbum.AudioCache.action.SAVE_CACHE")) {
			//
			// Save cache to disk
			//
			String key = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
			// An empty FILENAME falls back to the current file. If both are empty, startSaver
			// ignores the request.
			if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				key = currentFileName;
			}
			// Without ONLY_IF_CHANGED the save always runs. With it, the save runs only after a
			// change since the last completed save.
			if (!intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
				startSave(key);
			}
		} else if (action.equals("com.cydedor.lagu.fullalbum.AudioCache.action.LOAD_CACHE")) {
			//
			// Load cache from disk
			//
            String key = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            startLoad(key);
		} else if (action.equals("com.cydedor.lagu.fullalbum.AudioCache.action.DOWNLOAD")) {
			//
			// Start downloading file
			//
			final String key = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.AUTOPLAY", false);
			final PendingIntent pendingIntent = intent.getParcelableExtra("com.cydedor.lagu.fullalbum.extra.AUTOPLAY_INTENT");
            // The result of download is dropped; failures show only through status broadcasts, or
            // not at all when nothing was queued.
            download(key, overwrite, autoPlay, pendingIntent);
		} else if (action.equals("com.cydedor.lagu.fullalbum.AudioCache.action.DELETE")) {
			//
			// Delete file from cache
			//
			final String key = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI");
			deleteCache(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file. SAVED autoplays if asked and always re-broadcasts
     * DOWNLOADED. CANCELLED and ERROR only settle the count for pending urls and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydedor.lagu.fullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.PATH");
                if (intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.AUTOPLAY", false)) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.cydedor.lagu.fullalbum.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            // If the PendingIntent was cancelled by its creator, autoplay is
                            // skipped and DOWNLOADED is still broadcast.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }
                // Only a url still pending counts toward activeDownloads, so a second result for
                // the same url cannot decrement twice.
                if (isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    activeDownloads--;
                    // Reaching zero saves the current map if it changed and removes the download
                    // notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                    return;
                }
                broadcastDownloaded(url, path);
                return;
            }
            // Results for urls not pending are dropped without any broadcast.
            if ("com.cydedor.lagu.fullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                    return;
                }
            } else if ("com.cydedor.lagu.fullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Only results naming the save in flight are acted on; results for older saves are dropped.
     * Each outcome clears savingFileName and then starts the queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is when the save started, so a change made while it ran is
                    // still saved by the next save.
                    lastSaveTime = saveStartTime;
                    // Re-broadcast under the AudioCache SAVED action so listeners only need the
                    // service's own actions.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cydedor.lagu.fullalbum.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            } else if ("com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                    return;
                }
            }
        }
    }
    /**
     * Handles loader results. LOADED with MERGE_AND_DELETE folds another file's map into the
     * current one. A plain LOADED is accepted only for the current file. CANCELLED, FILE_NOT_FOUND
     * and ERROR only count for the name in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.MERGE_AND_DELETE", false)) {
                        boolean handled = false;
                        // Example: current "a", loaded "b". Map b absorbs a's entries, is
                        // registered as "a", and "b" loses its stored file, gets its notfound flag
                        // and leaves the registry. When filename equals the current name, or no
                        // map is registered for it, nothing changes.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            final AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusCallback;
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                putCache(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored.
                                File file = getFileStreamPath(filename);
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                        }
                                    }).execute(new String[]{file.getAbsolutePath()});
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                handled = true;
                            }
                        }
                        if (handled) {
                            // Stamping the change makes the merged map count as unsaved, so the
                            // next saveCurrent writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                        return;
                    } else if (filename.equals(currentFileName)) {
                        // Adopts the loaded map and merges into it anything recorded in the map
                        // built while the load ran.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                        return;
                    } else {
                        // A LOADED for a file that is no longer current and not a merge is
                        // dropped.
                        return;
                    }
                }
                return;
            } else if ("com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                    return;
                }
                return;
            } else if ("com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
                // A merge source that was not found is flagged in preferences; it is not reported
                // as an error.
                if (intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                } else {
                    broadcastError();
                    loadingFileName = "";
                    return;
                }
            } else if ("com.cydedor.lagu.fullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FILENAME");
                // Errors while loading a merge source are dropped without any broadcast.
                if (intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.MERGE_AND_DELETE", false)) {
                    return;
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                    return;
                } else {
                    return;
                }
            }
        }
    }
    /**
     * Results count for the current map when they come from the current file, or when their url is
     * already in it. cacheMap is read without a null check; it is only null after onDestroy, by
     * which point this receiver is unregistered.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.AUDIO_CACHE_FILENAME");
            final boolean fromCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI");
                if (url != null && url.length() > 0 && (fromCurrentFile || AudioCacheService.this.cacheMap.contains(url))) {
                    final String path = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Adding the url makes any later result for it count as active, even when the
                    // download was not started by download() on this instance.
                    AudioCacheService.this.addPendingUrl(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only the status update is gated here. The forwarding below is gated
                    // separately, so a url from another file that also sits in the current map is
                    // updated here and forwarded as well.
                    if (fromCurrentFile || AudioCacheService.this.cacheMap.contains(url)) {
                        String path = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(url, true);
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.cydedor.lagu.fullalbum.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Computed before removal, since removing the url would change what
                        // isPending returns.
                        final boolean wasActive = fromCurrentFile || AudioCacheService.this.isPending(url);
                        if (wasActive) {
                            if (pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(url);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (wasActive) {
                            activeDownloads--;
                            // The clamp keeps the count at zero when more results arrive than
                            // foreground starts.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded through AudioCacheUpdater.
                    if (!fromCurrentFile) {
                        String path = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.cydedor.lagu.fullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.cydedor.lagu.fullalbum.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.cydedor.lagu.fullalbum.extra.KEY", url);
                            updaterIntent.putExtra("com.cydedor.lagu.fullalbum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI");
                if (url == null || url.length() <= 0 || (!fromCurrentFile && !AudioCacheService.this.cacheMap.contains(url))) {
                    return;
                }
                final long currentSize = intent.getLongExtra("com.cydedor.lagu.fullalbum.extra.PROGRESS_BYTES", 0);
                final long totalSize = intent.getLongExtra("com.cydedor.lagu.fullalbum.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH");
                // The title is the last path segment, split on '/' or else on '\'. Example:
                // "/music/a/song.mp3" gives "song.mp3"; a path with neither separator is used
                // whole.
                String title = "";
                if (path != null) {
                    title = path;
                    int pos = title.lastIndexOf('/');
                    if (pos < 0) {
                        pos = title.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        title = title.substring(pos + 1);
                    }
                }
                // With TOTAL_BYTES missing, both values are 0, which removes the progress bar
                // instead of showing one.
                Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) totalSize, (int) currentSize, false).build();
                // Same id as the foreground notification, so this updates it in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI");
                if (url == null || url.length() <= 0 || (!fromCurrentFile && !AudioCacheService.this.cacheMap.contains(url))) {
                    return;
                }
                // The status is set for any matching url, but the count only changes for urls from
                // the current file or still pending.
                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                if (!fromCurrentFile && !AudioCacheService.this.isPending(url)) {
                    return;
                }
                if (pendingUrls != null) {
                    AudioCacheService.this.pendingUrls.remove(url);
                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                    return;
                }
                return;
            }
            if ("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI");
                if (url == null || url.length() <= 0 || (!fromCurrentFile && !AudioCacheService.this.cacheMap.contains(url))) {
                    return;
                }
                // A message from the downloader is passed on with the url; without one, the
                // generic ERROR is sent. The count only changes for urls from the current file or
                // still pending.
                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorFor(url, errorMessage);
                } else {
                    broadcastError();
                }
                if (!fromCurrentFile && !AudioCacheService.this.isPending(url)) {
                    return;
                }
                if (pendingUrls != null) {
                    AudioCacheService.this.pendingUrls.remove(url);
                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
        }
    }
}
