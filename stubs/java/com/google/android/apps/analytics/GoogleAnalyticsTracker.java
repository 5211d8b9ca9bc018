// A small stand-in for Google Analytics for Android v1 (GoogleAnalyticsTracker), which is not served
// by any registry here. It is a plain no-op: the hosted analytics service is not part of this build,
// so sessions, page views and events are accepted and dropped.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void setAnonymizeIp(boolean anonymizeIp) {
    }

    public void startNewSession(String accountId, Context context) {
    }

    public void stopSession() {
    }

    public void trackPageView(String pageUrl) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    /** Nothing is queued, so there is nothing to send. */
    public boolean dispatch() {
        return false;
    }
}
