// Stand-in for Firebase Remote Config, which no registry serves. fetch() reads from a stand-in
// server (FirebaseRemoteConfig.Server) that holds values only when a test or try puts them there;
// fetched values apply only after activate(); the getters fall back to the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    /**
     * These maps live only in memory here, so every value is lost when the process ends, unlike
     * the library, which keeps fetched and active values on disk.
     */
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetchTime;
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info.configSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    /**
     * Fetches the server's values. Within cacheExpirationSeconds of the last fetch, values fetched
     * and not yet activated are kept and the server is not asked; once activate() has taken them,
     * the next fetch asks the server again.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (fetched == null || now - lastFetchTime >= cacheExpirationSeconds * 1000L) {
            fetched = Server.values();
            lastFetchTime = now;
        }
        // The task has already succeeded when it is returned, with no network call; the library's
        // fetch finishes later and can fail, for example without a connection.
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values the active ones; false when there was nothing to activate. */
    public synchronized boolean activate() {
        if (fetched == null) return false;
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized long getLong(String key) {
        String value = active.get(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default like an unset value
            }
        }
        Object fallback = defaults.get(key);
        if (fallback instanceof Number) return ((Number) fallback).longValue();
        if (fallback instanceof String) {
            try {
                return Long.parseLong(((String) fallback).trim());
            } catch (NumberFormatException e) {
                return DEFAULT_VALUE_FOR_LONG;
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value != null) return value;
        Object fallback = defaults.get(key);
        return fallback != null ? String.valueOf(fallback) : DEFAULT_VALUE_FOR_STRING;
    }

    /** The stand-in server: holds values only when a test or try puts them there. */
    public static final class Server {
        private static final Map<String, String> values = new HashMap<>();

        private Server() {
        }

        public static synchronized void put(String key, String value) {
            values.put(key, value);
        }

        public static synchronized void clear() {
            values.clear();
        }

        static synchronized Map<String, String> values() {
            return new HashMap<>(values);
        }
    }
}
