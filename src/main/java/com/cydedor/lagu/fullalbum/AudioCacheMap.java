/*
 * Keeps per-url download state in an access-ordered LinkedHashMap. A get through item(), isCached,
 * getItem or getFileName moves that entry to the newest end, while contains leaves the order
 * alone. Every setter goes through item(), which adds a missing key and, at the size limit, first
 * drops the oldest entry not yet downloaded, along with its file. Status changes are passed on to
 * statusListener, and the map can be merged, written to a stream and read back.
 */
package com.cydedor.lagu.fullalbum;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cache entries of one cache file, one per url (the key), least recently used first. Worker
 * services read a map on their own threads while the service changes it, so every method that
 * touches the entries is synchronized.
 */
public class AudioCacheMap {

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	interface DeleteCallback {
		void onDeleted(String key, String path, boolean deleted);
	}

	AudioCacheApi.StatusListener statusListener;
	DeleteCallback deleteCallback;
	private final int size;
	/**
	 * The third argument, true, selects access order, so the least recently used entry comes first
	 * for dropOldest.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int size, DeleteCallback callback) {
		this.size = size;
		this.deleteCallback = callback;
	}

	/**
	 * The entry of key, added when missing. Adding beyond the size first drops the least recently
	 * used entry that is not downloaded, and deletes its file.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// Checked only when a new key arrives, so existing keys never cause a drop; with size
			// 2 holding a and b, adding c drops a unless a is downloaded.
			if (items.size() >= size) {
				dropOldest();
			}
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void dropOldest() {
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CacheItem> entry = iterator.next();
			// Downloaded entries are skipped; if all of them are downloaded, nothing is removed
			// and the map grows past size.
			if (!entry.getValue().downloaded) {
				iterator.remove();
				File file = new File(getDirectory(), entry.getValue().fileName);
				// An entry with no file name has nothing on disk, so it is removed without a file
				// delete or a callback.
				if (entry.getValue().fileName.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					if (deleteCallback != null) {
						deleteCallback.onDeleted(entry.getKey(), file.getPath(), deleted);
					}
				}
				return;
			}
		}
	}

	public synchronized void setStatus(String key, CacheItem.Status status) {
		item(key).status = status;
		if (statusListener != null) {
			statusListener.setItemStatus(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		item(key).progress = progress;
		setStatus(key, status);
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gets a new READY item, so changing it never touches the map.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
	}

	public synchronized String getPath(String key) {
		String fileName = getFileName(key);
		return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
	}

	/**
	 * The app's folder under the public Music directory, shared by every cache file.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.cydedor.lagu.fullalbum").getPath();
	}

	/**
	 * A file name for key that no file in the folder and no entry has yet, with the url's
	 * extension.
	 */
	public synchronized String createFileName(String key) {
		// The last path segment leaves out the query, so .../song.mp3?token=1 gives song.mp3 and
		// the extension .mp3; a segment with no dot gives no extension.
		String segment = Uri.parse(key).getLastPathSegment();
		int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
		String extension = (dot >= 0) ? segment.substring(dot) : "";
		Set<String> used = new HashSet<>();
		for (CacheItem item : items.values()) {
			used.add(item.fileName);
		}
		// If 1f3a.mp3 is held by an entry or by a file in the folder, the next try is 1f3a_1.mp3,
		// then 1f3a_2.mp3.
		String base = Integer.toHexString(key.hashCode());
		String name = base + extension;
		for (int i = 1; used.contains(name) || new File(getDirectory(), name).exists(); i++) {
			name = base + "_" + i + extension;
		}
		return name;
	}

	/**
	 * Puts the other map's entries into this one; where both hold a key, the other's entry wins.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// The other map is copied under its own lock, and that lock is released before this one is
		// taken, so both locks are never held at once.
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				// item() applies the size check for a new key, then the other map's CacheItem
				// object replaces this map's; the object is shared rather than copied.
				item(entry.getKey());
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// The count comes first, then for each entry its key, status name, progress, file name and
		// downloaded flag, the order read expects.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().status.name());
			out.writeInt(entry.getValue().progress);
			out.writeUTF(entry.getValue().fileName);
			out.writeBoolean(entry.getValue().downloaded);
		}
		out.flush();
	}

	public synchronized void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Entries join whatever the map already holds, and a stream with more entries than size
		// drops older undownloaded ones as it is read.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = item(in.readUTF());
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.fileName = in.readUTF();
			item.downloaded = in.readBoolean();
		}
	}
}
