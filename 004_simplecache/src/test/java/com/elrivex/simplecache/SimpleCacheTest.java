/*
 * Drives SimpleCache against a local file read through a file: URI, with the cache folder inside a
 * temp folder. The tests cover fetching once and then serving the cached copy, fetching again once
 * a file is older than the cache time, and reading an empty entry without leaving files open.
 */
package com.elrivex.simplecache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleCacheTest {

	@TempDir
	Path dir;

	Path source;
	String url;
	SimpleCache cache;

	@BeforeEach
	void setUp() throws Exception {
		// A file: URL lets get_data fetch without any web service, and rewriting the file shows
		// whether a fetch happened.
		source = Files.writeString(dir.resolve("source.json"), "first");
		url = source.toUri().toString();
		cache = new SimpleCache(dir + File.separator + "new" + File.separator + "cache" + File.separator);
		cache.set_cache_extension(".json");
	}

	@Test
	void get_data_fetches_once_then_serves_the_cached_copy() throws Exception {
		assertEquals("first", cache.get_data("1.2.3.4", url));
		Files.writeString(source, "second");
		assertEquals("first", cache.get_data("1.2.3.4", url));
		assertEquals("first", Files.readString(dir.resolve("new/cache/1.2.3.4.json")));
	}

	@Test
	void a_file_older_than_the_cache_time_is_fetched_again() throws Exception {
		cache.set_cache_time(1);
		cache.get_data("1.2.3.4", url);
		Files.writeString(source, "second");
		// Moving the modification time back two days (2 × 86400000 ms) makes the entry older than
		// cache time 1, so get_data reads the source again.
		dir.resolve("new/cache/1.2.3.4.json").toFile().setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertFalse(cache.is_cached("1.2.3.4"));
		assertEquals("second", cache.get_data("1.2.3.4", url));
	}

	@Test
	void get_cache_reads_an_empty_file_and_closes_each_file_it_reads() throws Exception {
		cache.set_cache("empty", "");
		// Counts this process's open descriptors through /proc, so this test needs Linux. The
		// count is the same after 50 reads only if each read closes its file.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			assertEquals("", cache.get_cache("empty"));
		assertEquals(open, new File("/proc/self/fd").list().length);
	}
}
