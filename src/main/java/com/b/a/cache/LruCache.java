/*
 * Keeps a bounded key-value cache where each value costs sizeOf units, one by default. After every
 * put, least recently used entries are dropped until the running total is within maxSize.
 * Subclasses can resize entries and hear about dropped or refused values through entryRemoved.
 * Every public method except evictAll is synchronized on the cache.
 */
package com.b.a.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<T, Y> {
   // Access-ordered, so iteration starts with the least recently used entry
   private final LinkedHashMap<T, Y> map = new LinkedHashMap<>(100, 0.75F, true);
   /**
    * Running sum of sizeOf over stored non-null values, updated on put, remove and eviction.
    */
   private long size = 0L;
   private final long initialSize;
   private long maxSize;

   public LruCache(long size) {
      this.initialSize = size;
      this.maxSize = size;
   }

   private void trimToLimit() {
      this.trimToSize(this.maxSize);
   }

   protected int sizeOf(Y item) {
      return 1;
   }

   public void evictAll() {
      this.trimToSize(0L);
   }

   protected synchronized void trimToSize(long size) {
      while(this.size > size) {
         Iterator<Map.Entry<T, Y>> i = this.map.entrySet().iterator();
         Map.Entry<T, Y> eldest = i.next();
         Y toRemove = eldest.getValue();
         this.size -= this.sizeOf(toRemove);
         T key = eldest.getKey();
         i.remove();
         this.entryRemoved(key, toRemove);
      }

   }

   protected void entryRemoved(T key, Y oldValue) {
   }

   public synchronized long size() {
      return this.size;
   }

   public synchronized Y get(T key) {
      return this.map.get(key);
   }

   public synchronized Y put(T key, Y item) {
      // An item as large as the whole limit is refused and reported through entryRemoved, and any
      // value already under the key stays; with the default size of 1 and maxSize 1, every put is
      // refused.
      if(this.sizeOf(item) >= this.maxSize) {
         this.entryRemoved(key, item);
         return null;
      } else {
         Y result = this.map.put(key, item);
         if(item != null) {
            this.size += this.sizeOf(item);
         }

         if(result != null) {
            this.size -= this.sizeOf(result);
            if(!result.equals(item)) {
               this.entryRemoved(key, result);
            }
         }

         this.trimToLimit();
         return result;
      }
   }

   /**
    * Explicit removal adjusts the size but does not call entryRemoved, unlike eviction and
    * replacement.
    */
   public synchronized Y remove(T key) {
      Y value = this.map.remove(key);
      if(value != null) {
         this.size -= this.sizeOf(value);
      }

      return value;
   }
}
