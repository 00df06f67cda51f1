/*
 * Stores objects in SharedPreferences as JSON strings under string keys, turning int keys into
 * strings with String.valueOf. Reads go through an in-memory cache of decoded objects. The first
 * get for a key decodes the stored string, or falls back to the default, and caches the result.
 * save and remove drop the cache entry, so the next get decodes again; type references per class
 * are cached too.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

@Singleton
public class PreferencesHelper {
    private static final Logger logger = new Logger(PreferencesHelper.class);

    private JacksonMapper jacksonMapper;
    private SharedPreferences pref;

    /**
     * Holds decoded values and also defaults for absent keys; a cached null counts as a miss.
     */
    private Map<String, Object> prefCache;
    private Map<Class<?>, TypeReference<?>> typeRefCache;

    @Inject
    public PreferencesHelper(JacksonMapper jacksonMapper, SharedPreferences pref) {
        this.jacksonMapper = jacksonMapper;
        this.pref = pref;
        prefCache = new HashMap<String, Object>();
        typeRefCache = new HashMap<Class<?>, TypeReference<?>>();
    }

    public void save(Object value, String key) {
        try {
            // commit writes synchronously, and the cache entry is dropped afterwards so the next
            // get decodes the new JSON. A mapping failure becomes an unchecked RuntimeException.
            pref.edit().putString(key, jacksonMapper.toJson(value)).commit();
            prefCache.remove(key);
        } catch (JacksonMapper.JacksonException e) {
            throw new RuntimeException(e);
        }
    }

    public void save(Object value, int key) {
        save(value, String.valueOf(key));
    }

    public void remove(int key) {
        remove(String.valueOf(key));
    }

    public void remove(String key) {
        prefCache.remove(key);
        pref.edit().remove(key).commit();
    }

    /**
     * Removes every key not listed in excludedKeys, so an empty list clears all entries; all
     * removals go out in one commit.
     */
    public void remove(List<String> excludedKeys) {
        Map<String, ?> prefs = pref.getAll();
        if (prefs.size() > 0) {
            SharedPreferences.Editor editor = pref.edit();
            for (Map.Entry<String, ?> e : prefs.entrySet()) {
                if (!excludedKeys.contains(e.getKey())) {
                    editor.remove(e.getKey());
                    prefCache.remove(e.getKey());
                }
            }
            editor.commit();
        }
    }

    public <V> V get(Class<V> clazz, int key, V defValue) {
        return get(getTypeRef(clazz), String.valueOf(key), defValue);
    }

    public <V> V get(Class<V> clazz, String key, V defValue) {
        return get(getTypeRef(clazz), key, defValue);
    }

    /**
     * Returns the cached instance itself, so changes made to it show in later gets until the key
     * is saved or removed.
     */
    public <V> V get(TypeReference<V> valueTypeRef, String key, V defValue) {
        @SuppressWarnings("unchecked")
        V value = (V) prefCache.get(key);
        if (value == null) {
            // The default is cached as well when nothing is stored or the JSON fails to parse, so
            // later gets return that same object without rereading.
            value = defValue;
            String rawValue = pref.getString(key, null);
            if (rawValue != null) {
                try {
                    value = jacksonMapper.fromJson(rawValue, valueTypeRef);
                } catch (JacksonMapper.JacksonException e) {
                    logger.e("Fail to get value by key=" + key, e);
                }
            }
            prefCache.put(key, value);
        }
        return value;
    }

    /**
     * Builds each class's TypeReference once and reuses it on later gets.
     */
    private <T> TypeReference<T> getTypeRef(Class<T> clazz) {
        @SuppressWarnings("unchecked")
        TypeReference<T> typeRef = (TypeReference<T>) typeRefCache.get(clazz);
        if (typeRef == null) {
            typeRef = JacksonMapper.toTypeRef(clazz);
            typeRefCache.put(clazz, typeRef);
        }
        return typeRef;
    }

    /**
     * Static; it uses neither this instance's preferences nor its cache.
     */
    public static SharedPreferences getMultiProcessPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_MULTI_PROCESS);
    }
}
