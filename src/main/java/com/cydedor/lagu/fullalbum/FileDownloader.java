/*
 * Each request, handled on the IntentService's single worker thread, first announces DOWNLOADING.
 * It then either keeps an existing file or opens the connection, checks the status code and
 * content type, and streams the body to the file while sending throttled progress. Any IOException
 * along the way ends in ERROR with a message, and the connection is closed in every case.
 */
package com.cydedor.lagu.fullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, off the main thread, one download at a time. Reports
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each with all the extras it was given.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Copying every extra of the request lets receivers tell which download a report belongs to.
	 */
	private Intent report(Intent intent, String action) {
		Intent report = new Intent(action);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtras(intent);
		return report;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		File file = new File(intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.TO_PATH"));
		broadcastManager.sendBroadcast(report(intent, "com.cydedor.lagu.fullalbum.FileDownloader.broadcast.DOWNLOADING"));
		// Without OVERWRITE a file already there is kept as the download.
		if (!intent.getBooleanExtra("com.cydedor.lagu.fullalbum.extra.OVERWRITE", false) && file.exists()) {
			broadcastManager.sendBroadcast(report(intent, "com.cydedor.lagu.fullalbum.FileDownloader.broadcast.DOWNLOADED"));
			return;
		}
		HttpURLConnection connection = null;
		boolean writing = false;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.cydedor.lagu.fullalbum.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code outside 200 to 299 fails: 404 / 100 is 4, so a missing file ends in ERROR,
			// while 206 passes.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cydedor.lagu.fullalbum.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the part before ';' is compared, so "text/html; charset=utf-8" matches a listed
			// text/html.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
			// that -1.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at 0 makes the first chunk always send progress.
			long reported = 0;
			// Set just before the output file is opened, so a failure before this point leaves any
			// file already at TO_PATH alone.
			writing = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					done += count;
					// Progress goes out at most twice a second.
					if (System.currentTimeMillis() - reported >= 500) {
						reported = System.currentTimeMillis();
						Intent progress = report(intent, "com.cydedor.lagu.fullalbum.FileDownloader.broadcast.PROGRESS");
						progress.putExtra("com.cydedor.lagu.fullalbum.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.cydedor.lagu.fullalbum.extra.TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progress);
					}
				}
			}
			broadcastManager.sendBroadcast(report(intent, "com.cydedor.lagu.fullalbum.FileDownloader.broadcast.DOWNLOADED"));
		} catch (IOException e) {
			if (writing) {
				// A partly written file is removed, since a later request without OVERWRITE would
				// otherwise take it as the finished download.
				file.delete();
			}
			Intent error = report(intent, "com.cydedor.lagu.fullalbum.FileDownloader.broadcast.ERROR");
			// Some exceptions carry no message, so toString at least names the exception class.
			error.putExtra("com.cydedor.lagu.fullalbum.extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
			broadcastManager.sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
