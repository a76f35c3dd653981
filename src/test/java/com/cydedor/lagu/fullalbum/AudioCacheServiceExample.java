/*
 * Drives the real service against real urls and only prints what it sees; nothing is asserted, so
 * it serves for trying urls by hand.
 */
package com.cydedor.lagu.fullalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts AudioCacheService in Robolectric, downloads each url of -Durls (comma separated) into
 * the cache file "example", saves it, and prints each AudioCache broadcast with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		ServiceRunner.receiveAudioCacheBroadcasts(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println(intent.getAction() + " " + intent.getExtras());
			}
		});
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind returns a ServiceBinder, whose getService gives the service object itself.
		AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
		service.setCurrentFile("example", false);
		ServiceRunner.runStartedServices();
		int startId = 0;
		// Without -Durls, "".split(",") still yields one empty string, so one DOWNLOAD with an
		// empty FROM_URI is sent.
		for (String url : System.getProperty("urls", "").split(",")) {
			// Each command gets a new start id, counting from 1.
			controller.withIntent(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.DOWNLOAD")
					.putExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI", url)).startCommand(0, ++startId);
		}
		ServiceRunner.runStartedServices();
		controller.withIntent(new Intent("com.cydedor.lagu.fullalbum.AudioCache.action.SAVE_CACHE")).startCommand(0, ++startId);
		ServiceRunner.runStartedServices();
	}
}
