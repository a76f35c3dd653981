/*
 * Runs Android services under Robolectric in tests by doing what the system would: each start
 * intent the code queues builds and creates its service once, then delivers a start command. A
 * service is destroyed once it stops itself for its latest start id. Call
 * receiveAudioCacheBroadcasts before runStartedServices so the receiver sees broadcasts sent while
 * services run.
 */
package com.cydedor.lagu.fullalbum;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part that Robolectric leaves out: each service that the code starts is
 * created once and handed each of its start intents, and destroyed once it has stopped itself for
 * its latest start, while the main looper delivers what the services post to it.
 */
final class ServiceRunner {

	private ServiceRunner() {
	}

	/**
	 * Registers receiver for every AudioCache broadcast, on a LocalBroadcastManager of this test's
	 * application: the one a former test left, with its services' receivers, is dropped.
	 */
	static void receiveAudioCacheBroadcasts(BroadcastReceiver receiver) {
		// Clearing the cached instance makes getInstance below build a new manager bound to the
		// current application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "CANCELLED", "SAVED"}) {
			filter.addAction("com.cydedor.lagu.fullalbum.AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
	}

	/**
	 * Loops until no service is running and no start intent waits, and throws if services still
	 * run after 30 seconds. For example, two starts of one service get ids 1 and 2: stopSelf(1)
	 * keeps it alive, while stopSelf(2) destroys it.
	 */
	static void runStartedServices() throws Exception {
		Map<String, ServiceController<? extends Service>> running = new HashMap<>();
		Map<String, Integer> latestStart = new HashMap<>();
		int startId = 0;
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling first delivers work the services posted, which may queue new starts or stop
			// services.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null) {
				String name = intent.getComponent().getClassName();
				if (!running.containsKey(name)) {
					running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				}
				running.get(name).withIntent(intent).startCommand(0, ++startId);
				latestStart.put(name, startId);
				// All queued starts are delivered before any stop is checked.
				continue;
			}
			for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> iterator = running.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<String, ServiceController<? extends Service>> entry = iterator.next();
				ShadowService service = shadowOf(entry.getValue().get());
				// A stop for an older start id leaves the service running, as the system would.
				if (service.isStoppedBySelf() && service.getStopSelfId() == latestStart.get(entry.getKey())) {
					entry.getValue().destroy();
					iterator.remove();
				}
			}
			if (running.isEmpty()) {
				// Destroying may post more work or queue starts, so the loop returns only if none
				// are left after idling.
				shadowOf(Looper.getMainLooper()).idle();
				if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
					return;
				}
			} else if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("still running: " + running.keySet());
			}
			// The pause gives the services' own threads time before polling again.
			Thread.sleep(5);
		}
	}
}
