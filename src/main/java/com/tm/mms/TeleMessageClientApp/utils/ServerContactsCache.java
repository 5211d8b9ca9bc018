/*
 * Holds a static map shared by the whole process; ConcurrentHashMap lets clearServerContactsCache
 * run from any thread without extra locking.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of server (company address book) contacts by number; cleared whenever the
 * address book or the group contacts are rewritten.
 */
public class ServerContactsCache {
    private static final Map<String, Object> sCache = new ConcurrentHashMap<>();

    public static void clearServerContactsCache() {
        sCache.clear();
    }
}
