/*
 * Keeps one shared LRU map from a link to its loaded preview, so a link that was already fetched
 * can be served again; get and put derive the same key by dropping the scheme text.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.util.LruCache;

import com.tm.mms.TeleMessageClientApp.ui.rich_link_preview.MetaData;

/**
 * Process-wide cache of loaded link previews, keyed by the link without its http:// or https://
 * prefix. Holds the 100 most recently used entries.
 */
public class MetaDataCache {

    private static final MetaDataCache sInstance = new MetaDataCache();

    /**
     * The limit of 100 counts entries, since sizeOf is not overridden.
     */
    private final LruCache<String, MetaData> mCache = new LruCache<>(100);

    public static MetaDataCache getInstance() {
        return sInstance;
    }

    public MetaData get(String link) {
        return link == null ? null : mCache.get(key(link));
    }

    public void put(MetaData metaData) {
        if (metaData != null && metaData.getUrl() != null && metaData.getUrl().length() > 0) {
            mCache.put(key(metaData.getUrl()), metaData);
        }
    }

    private static String key(String link) {
        return link.replace("http://", "").replace("https://", "");
    }
}
