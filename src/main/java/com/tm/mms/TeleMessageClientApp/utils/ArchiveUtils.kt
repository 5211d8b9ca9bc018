/*
 * Tells whether a conversation's first recipient already has a row in the app's IP capability
 * table, by querying the app content provider for that phone number. Any missing piece (no
 * conversation, no recipients, a null first recipient or number), a null cursor or a failing query
 * gives false. Callers therefore treat an unknown contact as not ready.
 */
package com.tm.mms.TeleMessageClientApp.utils

import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase
import com.tm.mms.TeleMessageClientApp.data.Conversation
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider
import com.tm.mms.TeleMessageClientApp.data.database.TableHasIpCapability

/**
 * Archiving helpers. A message is archived at once only when the capability of the
 * conversation's (first) contact is already known; otherwise the caller first sends a
 * discovery request and archives on its answer.
 */
class ArchiveUtils {
    companion object {
        private const val TAG = "ArchiveUtils"

        /** True when a capability row exists for the conversation's first recipient. */
        fun readyToSend(conversation: Conversation?): Boolean {
            // A null conversation or a null recipient list returns false before any query is made.
            val recipients = conversation?.getRecipients() ?: return false
            if (recipients.isEmpty()) return false
            val number: String = recipients[0]?.getNumber() ?: return false
            val context = TeleMessageAppBase.getTeleMessageAppContext()
            return try {
                // Only the id column is fetched because just the row count matters; use closes the
                // cursor even if reading the count throws.
                context.contentResolver.query(
                    TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI,
                    arrayOf(TableHasIpCapability.COLUMN_ID),
                    TableHasIpCapability.COLUMN_PHONE_NUMBER + "=?",
                    arrayOf(number),
                    null
                )?.use { it.count > 0 } ?: false
            } catch (e: Exception) {
                Log.e(TAG, "capability lookup failed", e)
                false
            }
        }
    }
}
