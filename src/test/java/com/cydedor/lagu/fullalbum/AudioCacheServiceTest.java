/*
 * Exercises AudioCacheService through its bound API and its start commands under Robolectric,
 * recording every broadcast in order and waiting on them from the test. Downloads go to a local
 * HttpServer, so no outside network is used. Each test starts with "playlist" as the current cache
 * file, no registered maps left from earlier tests and an empty broadcast list. It then checks
 * entries, broadcasts, files on disk and the saved cache files.
 */
package com.cydedor.lagu.fullalbum;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String BROADCAST = "com.cydedor.lagu.fullalbum.AudioCache.broadcast.";
	private static final String EXTRA = "com.cydedor.lagu.fullalbum.extra.";
	private static final String URL = "http://example.com/album/song.mp3";
	/**
	 * 100000 zero bytes, more than one 8192-byte read in FileDownloader, so the copy loop runs
	 * many times.
	 */
	private static final byte[] SONG = new byte[100000];

	/**
	 * Every received broadcast in arrival order; actions() and statuses() render it for
	 * comparison.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Context context;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	private int startId;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The maps registered by name outlive a test.
		for (String name : new String[]{"playlist", "other", "old"}) {
			AudioCacheService.putCache(name, null);
		}
		ServiceRunner.receiveAudioCacheBroadcasts(recorder);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
		service.setCurrentFile("playlist", false);
		ServiceRunner.runStartedServices();
		// Clearing here drops whatever the setUp load produced, so a test sees only its own
		// broadcasts; openingAMissingCacheFileEndsInError relies on that to expect exactly one
		// ERROR.
		broadcasts.clear();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void receive(String action) {
		IntentFilter filter = new IntentFilter(action);
		// Every report adds CATEGORY_DEFAULT, and an intent matches a filter only when the filter
		// lists all of its categories, so the filter needs it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
	}

	private void send(Intent intent) throws Exception {
		// Each command gets the next start id.
		controller.withIntent(intent).startCommand(0, ++startId);
		ServiceRunner.runStartedServices();
	}

	private Intent await(String action) throws Exception {
		// Polls for up to 10 seconds, idling the main looper every 5 ms so that broadcasts posted
		// from worker threads are delivered, and returns the first match in the list rather than
		// the newest.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : broadcasts) {
				if (intent.getAction().equals(action)) {
					return intent;
				}
			}
		}
		// The failure lists what did arrive, as rendered by actions().
		throw new AssertionError("no " + action + " in " + actions());
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String action = intent.getAction().replace(BROADCAST, "");
			// Strips the AudioCache prefix and adds the status to STATUS_CHANGE, giving for
			// example "STATUS_CHANGE QUEUED"; actions of other senders keep their full name.
			actions.add(action.equals("STATUS_CHANGE") ? action + " " + intent.getStringExtra(EXTRA + "STATUS") : action);
		}
		return actions;
	}

	private List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (String action : actions()) {
			if (action.startsWith("STATUS_CHANGE")) {
				statuses.add(action);
			}
		}
		return statuses;
	}

	private File cachedFile(String key, String name) throws Exception {
		// Naming and pinning the entry first makes getCachePath give a real path inside the cache
		// folder, which is created if missing.
		service.cacheMap.setFileName(key, name);
		service.setPinned(key, true);
		File file = new File(service.getCachePath(key));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SONG);
		return file;
	}

	private void writeCacheFile(String name, String key) throws Exception {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		// The entry is downloaded but has no file name, which is enough for isCachedFile to be
		// true after loading.
		map.setDownloaded(key, true);
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			map.write(out);
		}
	}

	private AudioCacheMap readCacheFile(String name) throws Exception {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		try (InputStream in = context.openFileInput(name)) {
			map.read(in);
		}
		return map;
	}

	/**
	 * Sends the system's connectivity broadcast, which reaches ConnectivityChecker.
	 */
	private void setConnected(boolean connected) {
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the returned base url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean song = exchange.getRequestURI().getPath().endsWith(".mp3");
			boolean found = !exchange.getRequestURI().getPath().contains("missing");
			exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
			// Paths containing "missing" get 404 and, with length -1, no body; all others get
			// SONG, typed audio/mpeg for .mp3 and text/html otherwise.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
			if (found) {
				exchange.getResponseBody().write(SONG);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientGetsTheServiceAndItsCallsAnswer() {
		AudioCacheApi api = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
		// The bound API is the very service instance the controller created.
		assertSame(controller.get(), api);
		assertTrue(api.getCacheDirectory().endsWith("com.cydedor.lagu.fullalbum"));
		assertFalse(api.hasCacheEntry(URL));
	}

	@Test
	public void readsEntries() throws Exception {
		File file = cachedFile(URL, "song.mp3");
		assertTrue(service.hasCacheEntry(URL));
		assertTrue(service.isCachedFile(URL));
		assertEquals("song.mp3", service.getCacheFileName(URL));
		assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), file.getPath());
		assertFalse(service.hasCacheEntry("http://example.com/other.mp3"));
		// An unknown url gives an empty path and a READY default item.
		assertEquals("", service.getCachePath("http://example.com/other.mp3"));
		assertEquals(CacheItem.Status.READY, service.getCacheItem("http://example.com/other.mp3").status);
	}

	@Test
	public void changesEntriesAndBroadcastsEachStatus() throws Exception {
		service.setItemStatus(URL, CacheItem.Status.QUEUED);
		service.setItemProgress(URL, 40);
		service.setItemProgressStatus(URL, 50, CacheItem.Status.DOWNLOADING);
		service.setPinned(URL, true);
		await(BROADCAST + "STATUS_CHANGE");
		// There are four changes but only two broadcasts: setting progress alone and pinning send
		// no STATUS_CHANGE.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING"), actions());
		assertEquals(URL, broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
		assertEquals(50, service.getCacheItem(URL).progress);
		// Pinning alone makes the url count as cached, with no file on disk.
		assertTrue(service.isCachedFile(URL));
	}

	@Test
	public void entryBeyondTheSizeDropsTheOldestAndDeletesItsFile() throws Exception {
		File file = cachedFile(URL, "song.mp3");
		// Unpinning makes the entry droppable again.
		service.setPinned(URL, false);
		// The map already holds URL, so adding getCacheSize() new urls reaches the limit on the
		// last one, and URL, the oldest, is dropped together with its file.
		for (int i = 1; i <= AudioCacheService.getCacheSize(); i++) {
			service.setItemProgress("http://example.com/" + i + ".mp3", 0);
		}
		Intent deleted = await(BROADCAST + "DELETED");
		assertEquals(URL, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.hasCacheEntry(URL));
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
		File file = cachedFile(URL, "song.mp3");
		// DELETE takes the url as FROM_URI and reports the removed file as TO_PATH.
		send(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", URL));
		assertEquals(file.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCachedFile(URL));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(URL).status);
		// A local file is deleted without the network too.
		File other = cachedFile("http://example.com/other.mp3", "other.mp3");
		broadcasts.clear();
		setConnected(false);
		try {
			assertTrue(service.deleteCache("http://example.com/other.mp3"));
			assertEquals(other.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		} finally {
			setConnected(true);
		}
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedStillResetsTheEntry() throws Exception {
		File file = cachedFile(URL, "song.mp3");
		// The map reference is kept because the entry is checked after the service is gone.
		AudioCacheMap map = service.cacheMap;
		assertTrue(service.deleteCache(URL));
		// Destroying the service before DELETED has been awaited shows that the reset does not
		// depend on a live service.
		controller.destroy();
		await(BROADCAST + "DELETED");
		assertFalse(file.exists());
		assertFalse(map.isCached(URL));
	}

	@Test
	public void deleteOfAGoneFileResetsAtOnceAndUnknownKeysAreRefused() throws Exception {
		// The file is gone before the delete, so no DELETED is expected, only a single
		// STATUS_CHANGE READY.
		cachedFile(URL, "song.mp3").delete();
		assertTrue(service.deleteCache(URL));
		assertFalse(service.isCachedFile(URL));
		// Both an unknown url and an empty key are refused.
		assertFalse(service.deleteCache("http://example.com/unknown.mp3"));
		assertFalse(service.deleteCache(""));
		ServiceRunner.runStartedServices();
		assertEquals(Arrays.asList("STATUS_CHANGE READY"), actions());
	}

	@Test
	public void saveCacheWritesTheCurrentMapOnlyIfChangedWhenAsked() throws Exception {
		service.setItemStatus(URL, CacheItem.Status.QUEUED);
		send(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.SAVE_CACHE"));
		assertEquals("playlist", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(readCacheFile("playlist").contains(URL));
		context.getFileStreamPath("playlist").delete();
		// Nothing changed since the last save and the file was removed, so its absence shows that
		// ONLY_IF_CHANGED wrote nothing.
		send(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertFalse(context.getFileStreamPath("playlist").exists());
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsSavedByTheNextSaveIfChanged() throws Exception {
		service.setItemStatus(URL, CacheItem.Status.QUEUED);
		controller.withIntent(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.SAVE_CACHE")).startCommand(0, ++startId);
		// The saver's intent is taken from the started services and run by hand, so the test
		// controls when the write happens.
		Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The saver writes the map here, and its SAVED waits on the main looper.
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		// The change comes at a later millisecond than the save's start.
		Thread.sleep(5);
		service.setItemStatus("http://example.com/new.mp3", CacheItem.Status.QUEUED);
		await(BROADCAST + "SAVED");
		// The file was written before the change, so it must lack it, yet the later
		// ONLY_IF_CHANGED save must still see the map as changed and write it.
		assertFalse(readCacheFile("playlist").contains("http://example.com/new.mp3"));
		send(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertTrue(readCacheFile("playlist").contains("http://example.com/new.mp3"));
	}

	@Test
	public void openingACacheFileLoadsItAndKeepsChangesMadeMeanwhile() throws Exception {
		writeCacheFile("other", URL);
		service.setCurrentFile("other", false);
		// This change is made before the loader runs, and it must survive the loaded file's
		// entries being added.
		service.setItemStatus("http://example.com/new.mp3", CacheItem.Status.QUEUED);
		ServiceRunner.runStartedServices();
		assertEquals("other", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCachedFile(URL));
		assertTrue(service.hasCacheEntry("http://example.com/new.mp3"));
	}

	@Test
	public void openingAMissingCacheFileEndsInError() throws Exception {
		service.setCurrentFile("other", false);
		ServiceRunner.runStartedServices();
		await(BROADCAST + "ERROR");
		// A missing file sends only ERROR, with no STATUS_CHANGE.
		assertEquals(Arrays.asList("ERROR"), actions());
	}

	@Test
	public void loadCacheReadsTheCurrentFile() throws Exception {
		writeCacheFile("playlist", URL);
		send(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.LOAD_CACHE"));
		await(BROADCAST + "LOADED");
		assertTrue(service.isCachedFile(URL));
	}

	@Test
	public void mergingAnOldCacheFileDeletesItAndMarksItNotFound() throws Exception {
		writeCacheFile("old", URL);
		service.setItemStatus("http://example.com/new.mp3", CacheItem.Status.QUEUED);
		// The loader is started directly with MERGE_AND_DELETE, as for a cache file other than the
		// current one.
		context.startService(new Intent(context, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		ServiceRunner.runStartedServices();
		assertEquals("old", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCachedFile(URL));
		assertTrue(service.hasCacheEntry("http://example.com/new.mp3"));
		// Merging keeps the current map object under playlist and leaves nothing registered under
		// old.
		assertSame(service.cacheMap, AudioCacheService.getCache("playlist"));
		assertNull(AudioCacheService.getCache("old"));
		// The service's preferences record the merged file as not found, under notfound_ plus the
		// file name.
		assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
		// The file is deleted later, so this polls for up to 10 seconds while idling the main
		// looper.
		for (long end = System.currentTimeMillis() + 10000; context.getFileStreamPath("old").exists() && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(context.getFileStreamPath("old").exists());
	}

	@Test
	public void leavingSavesTheChangedMap() throws Exception {
		service.setItemStatus(URL, CacheItem.Status.QUEUED);
		// Destroying the service is on its own enough to write the changed map to its file.
		controller.destroy();
		ServiceRunner.runStartedServices();
		assertTrue(readCacheFile("playlist").contains(URL));
	}

	@Test
	public void saverWithNoMapReportsError() throws Exception {
		receive("com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.ERROR");
		// Started as a foreground service because the saver calls startForeground; no map is
		// registered under "unknown".
		ContextCompat.startForegroundService(context, new Intent(context, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unknown"));
		ServiceRunner.runStartedServices();
		assertEquals("unknown", await("com.cydedor.lagu.fullalbum.AudioCacheSaver.broadcast.ERROR").getStringExtra(EXTRA + "FILENAME"));
		// No map means no file is created.
		assertFalse(context.getFileStreamPath("unknown").exists());
	}

	@Test
	public void downloadsAServedFileAndPlaysIt() throws Exception {
		String url = serve() + "/song.mp3";
		// PROGRESS comes from FileDownloader, not from the service, so the recorder has to
		// subscribe to it separately.
		receive("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.PROGRESS");
		PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		send(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		// Waits for the final save of the playlist map before checking the rest.
		await(BROADCAST + "SAVED");
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED"), statuses());
		// TOTAL_BYTES is the server's declared length, SONG.length, which is 100000.
		assertEquals((long) SONG.length, await("com.cydedor.lagu.fullalbum.FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertEquals(service.getCachePath(url), await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(service.getCachePath(url), await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
		// The autoplay PendingIntent goes out as the first ordinary broadcast, with its action
		// "play".
		assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		// The service is expected to leave the foreground once its downloads are done.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		// The downloaded entry reaches the saved playlist file, not only the map in memory.
		assertTrue(readCacheFile("playlist").isCached(url));
	}

	@Test
	public void aCachedFileIsNotDownloadedAgain() throws Exception {
		File file = cachedFile(URL, "song.mp3");
		assertTrue(service.queueDownload(URL));
		// A cached url is answered at once with ALREADY_IN_CACHE and the existing path, without
		// starting a service or showing a foreground notification.
		assertEquals(file.getPath(), await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());
	}

	@Test
	public void withoutConnectivityNothingIsQueued() throws Exception {
		setConnected(false);
		try {
			// Without connectivity the request is refused and no entry is created.
			assertFalse(service.queueDownload(URL));
			assertFalse(service.hasCacheEntry(URL));
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
			assertNull(shadowOf(controller.get()).getLastForegroundNotification());
		} finally {
			setConnected(true);
		}
	}

	@Test
	public void aPageOrAnHttpErrorEndsInError() throws Exception {
		String host = serve();
		// /page is served as text/html and /missing.mp3 as a 404, two different ways to fail.
		assertTrue(service.queueDownload(host + "/page"));
		assertTrue(service.queueDownload(host + "/missing.mp3"));
		ServiceRunner.runStartedServices();
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(host + "/page").status);
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(host + "/missing.mp3").status);
		assertEquals(2, Collections.frequency(actions(), "ERROR"));
		// Nothing may be left on disk for the failed page.
		assertFalse(new File(service.getCachePath(host + "/page")).exists());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void aDownloadForAFormerCacheFileIsRecordedThere() throws Exception {
		String url = serve() + "/song.mp3";
		// The download is queued while playlist is current, and the switch to other comes before
		// it runs.
		controller.withIntent(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, ++startId);
		service.setCurrentFile("other", false);
		ServiceRunner.runStartedServices();
		assertEquals(url, await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The finished download is recorded in the file of the map it was queued for, and the new
		// current map gets no entry.
		assertTrue(readCacheFile("playlist").isCached(url));
		assertFalse(service.hasCacheEntry(url));
	}
}
