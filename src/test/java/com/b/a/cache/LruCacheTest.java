/*
 * Checks the cache's size-bounded eviction, its entryRemoved reports and the values put and remove
 * return. It does so through a subclass that sizes strings by length and logs every report.
 */
package com.b.a.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LruCacheTest {

    /** Sizes each value by its length and records every entryRemoved report. */
    private static class SizedCache extends LruCache<String, String> {
        final List<String> removed = new ArrayList<>();

        SizedCache(long size) {
            super(size);
        }

        @Override
        protected int sizeOf(String item) {
            return item.length();
        }

        @Override
        protected void entryRemoved(String key, String oldValue) {
            removed.add(key + "=" + oldValue);
        }
    }

    @Test
    public void evictsTheLeastRecentlyUsedFirstWhenTheSizeLimitIsPassed() {
        SizedCache cache = new SizedCache(6);
        cache.put("a", "aa");
        cache.put("b", "bb");
        cache.put("c", "cc");
        cache.get("a");
        // With a limit of 6 and three 2-character values, the cache is full at 6. get("a") made b
        // the least recent entry, so adding d (size 8) evicts b and brings the size back to 6.
        cache.put("d", "dd");
        assertNull(cache.get("b"));
        assertEquals("aa", cache.get("a"));
        assertEquals(6, cache.size());
        assertEquals(List.of("b=bb"), cache.removed);
    }

    @Test
    public void refusesAndReportsAnItemAtLeastAsBigAsTheLimit() {
        SizedCache cache = new SizedCache(4);
        // A 4-character value against a limit of 4 is refused: put returns null and nothing is
        // stored, yet the refusal is still reported.
        assertNull(cache.put("big", "4444"));
        assertNull(cache.get("big"));
        assertEquals(0, cache.size());
        assertEquals(List.of("big=4444"), cache.removed);
    }

    @Test
    public void reportsAReplacementUnlessEqual() {
        SizedCache cache = new SizedCache(10);
        cache.put("k", "v1");
        // An equal replacement, a distinct String with the same content, returns the old value
        // without a report. Only the change to v22 reports k=v1, leaving a size of 3.
        assertEquals("v1", cache.put("k", new String("v1")));
        assertEquals("v1", cache.put("k", "v22"));
        assertEquals(3, cache.size());
        assertEquals(List.of("k=v1"), cache.removed);
    }

    @Test
    public void removeDoesNotReportAndEvictAllEmpties() {
        SizedCache cache = new SizedCache(10);
        cache.put("a", "1");
        cache.put("b", "22");
        // remove returns the value without a report, while evictAll reports each entry it drops,
        // so only b=22 is logged.
        assertEquals("1", cache.remove("a"));
        assertEquals(2, cache.size());
        cache.evictAll();
        assertEquals(0, cache.size());
        assertNull(cache.get("b"));
        assertEquals(List.of("b=22"), cache.removed);
    }
}
