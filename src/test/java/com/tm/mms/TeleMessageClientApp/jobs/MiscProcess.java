/*
 * Clears static state that survives between tests: each listed field is set to null by reflection,
 * and FileProvider's authority-to-path cache is emptied, so the next use rebuilds both for the
 * current application.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * What FreshProcessRunner (NewProcess) leaves over for the backup and provider jobs: on Android
 * each test's app would be a new process with its own data folder, but Robolectric keeps one class
 * loader, so the Google Drive holder (a Kotlin object's field) and FileProvider's path cache would
 * still point at an earlier test's app and folder. Call it in {@code @Before}.
 */
final class MiscProcess {
    private MiscProcess() {}

    /**
     * Pairs of class name and static field name; reset sets each listed field to null.
     */
    private static final String[][] SINGLETONS = {
            {"com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.GoogleApiInstance", "googleApi"},
    };

    static void reset() throws Exception {
        for (String[] s : SINGLETONS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        // The cache map is cleared while holding the map's own monitor.
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }
}
