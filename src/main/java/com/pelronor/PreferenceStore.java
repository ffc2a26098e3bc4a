/*
 * Declares the persistence calls PreferenceCache uses: read one or all values, write, remove one
 * key, remove all.
 */
package com.pelronor;

import android.content.Context;

import java.util.Map;

public interface PreferenceStore {
     String get(Context context, String key);
     Map<String,String> getAll(Context context);
     boolean put(Context context, String key, String value);
     boolean remove(Context context, String key);
     boolean removeAll(Context context);
}
