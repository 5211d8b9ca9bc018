/*
 * Records a message's time-to-live on a background thread and remembers, in memory, the entry that
 * expires first. insertTTL takes the received time from the device clock and the TTL from the
 * server settings. It inserts both, with the resulting expiry, as a row through the content
 * provider. Then, under a shared lock, it replaces the static nextTTLData if the new expiry is
 * earlier. That state is static, so every TTLManager instance shares the same earliest entry.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.content.ContentValues;
import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class TTLManager {
    /**
     * Guards nextTTLData, because each insertTTL call runs on its own thread and several calls can
     * compare and replace it at the same time.
     */
    private static final Object lockObj = new Object();
    private static TTLData nextTTLData;

    /**
     * Holds one message's TTL values; its fields are set only in the constructor.
     */
    private class TTLData {
        private String messageID;
        private long timeReceived;
        private long TTL;
        private long expirationDate;

        public String getMessageID() {
            return messageID;
        }

        public long getTimeReceived() {
            return timeReceived;
        }

        public long getTTL() {
            return TTL;
        }

        public long getExpirationDate() {
            return expirationDate;
        }

        public TTLData(String messageID, long timeReceived, long TTL, long expirationDate) {
            this.messageID = messageID;
            this.timeReceived = timeReceived;
            this.TTL = TTL;
            this.expirationDate = expirationDate;
        }
    }

    public void insertTTL(final Context context, final String messageID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long timeReceived = System.currentTimeMillis();
                long ttl = ServerSettings.getInstance(context).getTTLMs();
                // Example: a message received at 1,000,000 ms with a TTL of 60,000 ms expires at
                // 1,060,000.
                long expirationDate = timeReceived + ttl;

                ContentValues values = new ContentValues();
                values.put("message_id", messageID);
                values.put("received_date", timeReceived);
                values.put("ttl", ttl);
                values.put("ttd_date", expirationDate);
                SqliteWrapper.insert(context, context.getContentResolver(), TMContentProvider.SETTINGS_CONTENT_URI, values);

                synchronized (lockObj) {
                    // Only a strictly earlier expiry replaces the stored entry, so when two
                    // expiries are equal the first one recorded stays.
                    if (nextTTLData == null || expirationDate < nextTTLData.getExpirationDate()) {
                        nextTTLData = new TTLData(messageID, timeReceived, ttl, expirationDate);
                    }
                }
            }
        }).start();
    }

    private TTLData getNextTTL() {
        return null;
    }

    private int getCount(Context context) {
        return 0;
    }


    public static void updateTTL() {

    }

    public static int deleteNextTTL() {

        return 0;
    }

}
