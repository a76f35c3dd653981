/*
 * Checks AudioCacheMap on its own under Robolectric, which supplies Uri and Environment: the size
 * limit, merge, the stream round trip and file naming.
 */
package com.cydedor.lagu.fullalbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void pinnedEntriesOutliveTheSizeLimit() {
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setDownloaded("pinned", true);
		map.setStatus("old", CacheItem.Status.READY);
		// With size 2 and two entries, adding new drops the oldest undownloaded entry, old, while
		// the downloaded pinned stays.
		map.setStatus("new", CacheItem.Status.READY);
		assertTrue(map.contains("pinned"));
		assertFalse(map.contains("old"));
		map.setDownloaded("new", true);
		// Now pinned and new are both downloaded, so nothing can be dropped, and newest makes
		// three entries in a map of size 2.
		map.setStatus("newest", CacheItem.Status.READY);
		assertTrue(map.contains("pinned") && map.contains("new") && map.contains("newest"));
	}

	@Test
	public void mergeKeepsTheNewerEntry() {
		AudioCacheMap disk = new AudioCacheMap(10, null);
		disk.setStatus("both", CacheItem.Status.DOWNLOADED);
		disk.setStatus("disk", CacheItem.Status.DOWNLOADED);
		AudioCacheMap memory = new AudioCacheMap(10, null);
		memory.setStatus("both", CacheItem.Status.ERROR);
		// memory's ERROR replaces disk's DOWNLOADED for both, and disk's own entry stays.
		disk.merge(memory);
		assertEquals(CacheItem.Status.ERROR, disk.getItem("both").status);
		assertTrue(disk.contains("disk"));
	}

	@Test
	public void writtenMapReadsBackWithItsEntries() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		// One entry has every field set and one keeps the defaults, so both kinds of value pass
		// through write and read.
		map.setProgressAndStatus("http://example.com/a.mp3", 70, CacheItem.Status.DOWNLOADED);
		map.setFileName("http://example.com/a.mp3", "a.mp3");
		map.setDownloaded("http://example.com/a.mp3", true);
		map.setStatus("http://example.com/b.mp3", CacheItem.Status.ERROR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);
		AudioCacheMap read = new AudioCacheMap(10, null);
		read.read(new ByteArrayInputStream(out.toByteArray()));
		CacheItem item = read.getItem("http://example.com/a.mp3");
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(70, item.progress);
		assertEquals("a.mp3", item.fileName);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.Status.ERROR, read.getItem("http://example.com/b.mp3").status);
	}

	@Test
	public void newFileNamesKeepTheExtensionAndAreNotTaken() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		String name = map.createFileName("http://example.com/album/song.mp3?token=1");
		// The query after song.mp3 is not part of the last path segment, so the extension is .mp3.
		assertTrue(name.endsWith(".mp3"));
		map.setFileName("http://example.com/album/song.mp3?token=1", name);
		// Once an entry holds that name, the same url has to get a different one, the _1 form.
		assertNotEquals(name, map.createFileName("http://example.com/album/song.mp3?token=1"));
	}
}
