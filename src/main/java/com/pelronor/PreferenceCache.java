/*
 * Keeps string preferences in a concurrent in-memory map backed by a PreferenceStore. init must
 * run before any other method, because it creates the map, the store and the pool and preloads
 * every stored entry. Reads come from the map and fall back to the store. Writes update the map at
 * once and persist on the pool, while removals and clear go to the store directly under the same
 * lock that the pool writes take.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.cache.ThreadPoolUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreferenceCache {
   Context context;
   Map<String, String> cache;
   PreferenceStore store;
   int poolSize;
   int maxSize;
   int timeoutSeconds;
   ThreadPoolUtils threadPool;

   public PreferenceCache(Context context) {
      this.context = context;
   }

   public void init(int poolSize, int maxSize, int timeoutSeconds) {
      this.poolSize = poolSize;
      this.maxSize = maxSize;
      this.timeoutSeconds = timeoutSeconds;
      this.threadPool = new ThreadPoolUtils(1, poolSize);
      this.cache = new ConcurrentHashMap();
      this.store = new MDSharedPreference(this.context);
      this.cache.putAll(this.store.getAll(this.context));
   }

   // Updates the in-memory cache and persists the value on the thread pool
   public boolean putString(final String key, String value) {
      // Null is stored as the empty string; a null key fails, since ConcurrentHashMap rejects null
      // keys.
      if(value == null) {
         value = "";
      }

      // Returns true only when the key already holds an equal value and nothing is written; every
      // other path updates the map, queues a store write and returns false.
      if(this.cache.containsKey(key)) {
         if(this.cache.get(key).equals(value)) {
            return true;
         }

         this.cache.put(key, value);
         final String finalValue = value;
         // The store write runs later on the pool, while the cache is updated at once. It is
         // skipped when the key was removed or set again in the meantime.
         this.threadPool.execute(new Runnable() {
            public void run() {
               synchronized (PreferenceCache.this) {
                  if (finalValue.equals(PreferenceCache.this.cache.get(key))) {
                     PreferenceCache.this.store.put(PreferenceCache.this.context, key, finalValue);
                  }
               }
            }
         });
      } else {
         this.cache.put(key, value);
         final String finalValue = value;
         this.threadPool.execute(new Runnable() {
            public void run() {
               synchronized (PreferenceCache.this) {
                  if (finalValue.equals(PreferenceCache.this.cache.get(key))) {
                     PreferenceCache.this.store.put(PreferenceCache.this.context, key, finalValue);
                  }
               }
            }
         });
      }

      return false;
   }

   public String getString(String key) {
      // A store hit is copied into the map so later reads skip the store; a miss is not cached and
      // returns null.
      if(this.cache.containsKey(key)) {
         return this.cache.get(key);
      } else {
         String value = this.store.get(this.context, key);
         if(value != null) {
            this.cache.put(key, value);
            return value;
         } else {
            return null;
         }
      }
   }

   public synchronized boolean removeString(String key) {
      // Removal hits the store immediately; a still-pending put finds the key gone and skips.
      this.cache.remove(key);
      this.store.remove(this.context, key);
      return true;
   }

   public synchronized boolean clear() {
      this.cache.clear();
      this.store.removeAll(this.context);
      return true;
   }

   /**
    * Drops only the in-memory copies; getString then reloads each key from the store when it is
    * asked for.
    */
   public void clearCache() {
      this.cache.clear();
   }
}
