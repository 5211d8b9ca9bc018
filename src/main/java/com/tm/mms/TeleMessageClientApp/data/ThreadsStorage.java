/*
 * Keeps per-conversation settings (lock, ringtone, mute flag and date, block flag, notification
 * flag, phone number) in the thread-info content-provider table, mirrored in three in-memory maps
 * that share the same ThreadObj instances: by local thread id, by native thread id, and by a
 * phone-number key. The singleton fills the maps once from the table; after that, lookups use only
 * memory. Lookups try the thread id first and fall back to the phone number. getOrCreateObj
 * inserts a new row to obtain its _id, and every later change rewrites that row by _id. The static
 * helpers delete conversations from the message store, first leaving active groups through one
 * network request when telephony data is also removed.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TableGroup;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMBlockNumberManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class ThreadsStorage {
    private static ThreadsStorage mInstance = null;
    /**
     * Holds entries whose local thread id is positive; an entry with a positive local id and a
     * positive native id is the same object in both this map and the native map.
     */
    private Map<Long, ThreadObj> mLocalThreadCache;
    /**
     * Holds entries whose native thread id is positive, keyed by that id.
     */
    private Map<Long, ThreadObj> mNativeThreadCache;
    /**
     * Keyed by keyPhoneNumber, so several numbers that end in the same three digits share one
     * list. Lookups then narrow the list with PhoneNumberUtils.compare.
     */
    private Map<String, List<ThreadObj>> mPhoneNumbersCache;
    private static String TAG = ThreadsStorage.class.getSimpleName();
    private Context context;

    /**
     * Both writing and parsing of last_muted_date use this one pattern, so stored text must match
     * it exactly or parsing fails.
     */
    private static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * initCaches reads the table through the argument before the field is set, so it does not
     * depend on field order.
     */
    private ThreadsStorage(Context context) {
        initCaches(context);
        this.context = context;
    }

    /**
     * Synchronized so only one instance is ever built. The context of the first call is the one
     * kept; contexts passed later are ignored.
     */
    public synchronized static ThreadsStorage getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ThreadsStorage(context);
        }
        return mInstance;
    }

    /**
     * Rebuilds all three maps from every table row. A row goes into a map only when it has the
     * matching key: positive thread_id, positive native_thread_id, or a non-empty number. Any
     * exception stops the loop and is only logged, so rows after the failing one are left out of
     * memory until the next process start.
     */
    private void initCaches(Context context) {
        mLocalThreadCache = new HashMap<>();
        mNativeThreadCache = new HashMap<>();
        mPhoneNumbersCache = new HashMap<>();

        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                final int indexThreadId = cursor.getColumnIndex("thread_id");
                final int indexNativeThreadId = cursor.getColumnIndex("native_thread_id");
                final int indexLocked = cursor.getColumnIndex("thread_locked");
                final int indexSound = cursor.getColumnIndex("thread_sound");
                final int indexMute = cursor.getColumnIndex("thread_mute");
                final int indexPhoneNumber = cursor.getColumnIndex("thread_number");
                final int indexBlock = cursor.getColumnIndex("block_number");
                final int indexLastMutedDate = cursor.getColumnIndex("last_muted_date");
                final int indexShowNotification = cursor.getColumnIndex("show_notification");
                final int indexID = cursor.getColumnIndex("_id");

                while (cursor.moveToNext()) {
                    long threadID = cursor.getLong(indexThreadId);
                    long nativeThreadID = cursor.getLong(indexNativeThreadId);
                    long locked = cursor.getLong(indexLocked);
                    String sound = cursor.getString(indexSound);
                    long mute = cursor.getLong(indexMute);
                    String phoneNumber = cursor.getString(indexPhoneNumber);
                    long id = cursor.getLong(indexID);
                    long block = cursor.getLong(indexBlock);
                    String lastMutedDate = cursor.getString(indexLastMutedDate);
                    LocalDateTime muteDate = null;
                    if (lastMutedDate != null) {
                        // A stored date that does not match DATE_PATTERN throws here, which ends
                        // loading through the outer catch.
                        muteDate = LocalDateTime.parse(lastMutedDate, DATE_PATTERN);
                    }
                    // Only the stored value 1 counts as true; 0, null (read as 0) or any other
                    // number gives false.
                    Boolean showNotification = cursor.getLong(indexShowNotification) == 1 ? true : false;

                    ThreadObj threadObj = new ThreadObj(threadID, nativeThreadID, locked, sound, mute, phoneNumber, id, block, muteDate, showNotification);
                    if (threadID > 0) {
                        mLocalThreadCache.put(threadID, threadObj);
                    }
                    if (nativeThreadID > 0) {
                        mNativeThreadCache.put(nativeThreadID, threadObj);
                    }
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        addObjByNumber(phoneNumber, threadObj);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the last three characters when the number is longer than three characters, is not an
     * email address, and those characters parse as a number; otherwise it returns the very same
     * String object. For example, "+15551234567" gives "567", while "911" or an email address
     * comes back unchanged.
     */
    public String keyPhoneNumber(String number) {
        String key = null;
        if (number.length() > 3 && !UriDeclarationsMsg.TMMms.isEmailAddress(number)) {
            String lastChars = number.substring(number.length() - 3);
            if (NumberUtils.isCreatable(lastChars)) {
                if (number.length() > 3) {
                    key = lastChars;
                }
            }
        }
        return key == null ? number : key;
    }

    /**
     * Group and broadcast conversations give a null number, so for them only the thread-id lookup
     * can find an entry.
     */
    public void deleteThreadFromDataStorage(Context context, Conversation conversation) {
        String phoneNumber = getNumberFromConversation(conversation);
        ThreadObj threadObj = getThreadObj(conversation.getThreadId());
        if (threadObj == null) {
            threadObj = getThreadObjByPhone(phoneNumber);
        }
        if (threadObj != null) {
            deleteThreadFromDataStorage(context, threadObj);
        }
    }

    public void deleteThreadFromDataStorage(Context context, long threadId, String number) {
        ThreadObj threadObj = getThreadObj(threadId);
        if (threadObj == null) {
            threadObj = getThreadObjByPhone(number);
        }
        if (threadObj != null) {
            deleteThreadFromDataStorage(context, threadObj);
        }
    }

    /**
     * Clears the entry from all three maps before deleting its row. If the delete fails, the error
     * is only logged, and memory and table disagree until the caches are rebuilt at the next
     * start.
     */
    public void deleteThreadFromDataStorage(Context context, ThreadObj threadObj) {
        if (threadObj == null) {
            return;
        }
        if (threadObj.getThreadId() > 0) {
            mLocalThreadCache.remove(threadObj.getThreadId());
        }
        if (threadObj.getNativeThreadId() > 0) {
            mNativeThreadCache.remove(threadObj.getNativeThreadId());
        }

        removePhoneFromCashe(threadObj);

        // The _id is numeric, so it is concatenated directly into the selection.
        final String selectionClause = "_id = " + threadObj.get_id();
        try {
            SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI, selectionClause, null);
        } catch (Exception e) {
            Log.e(TAG, "deletion form TableThreadInfo failed", e);
        }
    }

    /**
     * Inserts a new row with every column and stores the row id taken from the second path segment
     * of the returned URI. For example, segments [table, "42"] set _id to 42. On any failure the
     * error is logged and _id keeps its earlier value.
     */
    private static void writeToDataStorage(ThreadObj threadObj, Context context) {
        ContentValues cv = new ContentValues();
        String strMutedDate = null;
        if (threadObj.getLastMutedDate() != null) {
            strMutedDate = DATE_PATTERN.format(threadObj.getLastMutedDate());
        }

        try {
            cv.put("thread_id", threadObj.getThreadId());
            cv.put("native_thread_id", threadObj.getNativeThreadId());
            cv.put("thread_locked", threadObj.getLocked());
            cv.put("thread_sound", threadObj.getSound());
            cv.put("thread_mute", threadObj.getMute());
            cv.put("thread_number", threadObj.getPhoneNumber());
            cv.put("thread_hide", threadObj.getHide());
            cv.put("block_number", threadObj.getBlock());
            // Stored as 1 or 0 to match the read side, where only 1 means true.
            int showNotification = threadObj.getShowNotification() ? 1 : 0; //boolean is actually stored as integer
            cv.put("show_notification", showNotification);

            cv.put("last_muted_date", strMutedDate);
            Uri newUri = SqliteWrapper.insert(context, context.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI, cv);
            threadObj.set_id(Long.parseLong(newUri.getPathSegments().get(1)));
        } catch (Exception e) {
            Log.e(TAG, "insert to TableThreadInfo failed", e);
        }
    }

    /**
     * isOffsetID decides which map is searched, so a native id never matches a local entry or the
     * reverse. Zero and negative ids return null at once.
     */
    private ThreadObj getThreadObj(long threadId) {
        if (threadId <= 0) {
            return null;
        }
        if (CommonUtils.isOffsetID(threadId)) {
            return mLocalThreadCache.get(threadId);
        } else {
            return mNativeThreadCache.get(threadId);
        }
    }

    /**
     * Finds the entry by identity under every key. The break after remove avoids continuing to
     * iterate a list that was just modified. Keys whose list became empty are removed after the
     * outer loop, because removing them from keySet while iterating it would throw
     * ConcurrentModificationException.
     */
    public void removePhoneFromCashe(ThreadObj threadObj) {
        if (TextUtils.isEmpty(threadObj.getPhoneNumber())) {
            return;
        }
        List<String> listToDelete = new ArrayList<>();

        for (String key : mPhoneNumbersCache.keySet()) {
            List<ThreadObj> listObj = mPhoneNumbersCache.get(key);
            for (ThreadObj tObj : listObj) {
                if (tObj == threadObj) {
                    listObj.remove(threadObj);
                    if (listObj.size() == 0) {
                        listToDelete.add(key);
                    }
                    break;
                }
            }
        }

        for (String key : listToDelete) {
            mPhoneNumbersCache.remove(key);
        }
    }

    /**
     * Built from the phone map, so a blocked entry without a phone number is not returned.
     */
    public List<ThreadObj> getAllBlocked() {
        List<ThreadObj> listBlockedObj = new ArrayList<>();
        for (String key : mPhoneNumbersCache.keySet()) {
            List<ThreadObj> listObj = mPhoneNumbersCache.get(key);
            for (ThreadObj tObj : listObj) {
                if (tObj.getBlock() > 0) {
                    listBlockedObj.add(tObj);
                }
            }
        }
        return listBlockedObj;
    }

    /**
     * Same scan as getAllBlocked, but returns the stored numbers instead of the entries.
     */
    public List<String> getAllBlockNumbers() {
        List<String> listBlockedNumbers = new ArrayList<>();
        for (String key : mPhoneNumbersCache.keySet()) {
            List<ThreadObj> listObj = mPhoneNumbersCache.get(key);
            for (ThreadObj tObj : listObj) {
                if (tObj.getBlock() > 0) {
                    listBlockedNumbers.add(tObj.getPhoneNumber());
                }
            }
        }
        return listBlockedNumbers;
    }

    /**
     * Returns the first entry in the key's list that matches. An exact string match counts only
     * when the key is the whole number, for example a short code or an email.
     * PhoneNumberUtils.compare is tried in every case, so "+15551234567" can match a stored
     * "5551234567" through the shared key "567".
     */
    public ThreadObj getThreadObjByPhone(String number) {
        ThreadObj thObj = null;
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String key = keyPhoneNumber(number);
        // A reference comparison is enough here, because keyPhoneNumber returns the same object
        // whenever it does not shorten the number.
        boolean searchFull = key != number;
        List<ThreadObj> listObj = null;
        if (mPhoneNumbersCache.containsKey(key)) {
            listObj = mPhoneNumbersCache.get(key);
        }
        if (listObj != null) {
            for (ThreadObj tObj : listObj) {
                if ((!searchFull && number.equals(tObj.getPhoneNumber())) || PhoneNumberUtils.compare(tObj.getPhoneNumber(), number)) {
                    thObj = tObj;
                    break;
                }
            }
        }
        return thObj;
    }

    /**
     * Looks an entry up without creating one, then fills in any id or number it lacks from the
     * arguments and indexes it under each one. A native id is turned into the local id, and a
     * local id into the native id, through CommonUtils. A conversion result of 0 or less leaves
     * that id unset. The row is written at most once, and only when something changed.
     */
    public ThreadObj getObj(long threadId, String phoneNumber) {
        boolean needUpdate = false;
        ThreadObj threadObj = getThreadObj(threadId);
        if (threadObj == null) {
            threadObj = getThreadObjByPhone(phoneNumber);
        }
        if (threadObj != null) {
            if (threadId > 0) {
                if (threadObj.getThreadId() <= 0) {
                    long id;
                    if (CommonUtils.isOffsetID(threadId)) {
                        id = threadId;
                        threadObj.set_threadId(id);
                        mLocalThreadCache.put(id, threadObj);
                        needUpdate = true;
                    } else {
                        // For example, a native id of 7 that maps to no local thread gives a
                        // result of 0 or less, and the entry stays without a local id.
                        id = CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getLocalThreadId(threadId);
                        if (id > 0) {
                            threadObj.set_threadId(id);
                            mLocalThreadCache.put(id, threadObj);
                            needUpdate = true;
                        }
                    }
                }

                if (threadObj.getNativeThreadId() <= 0) {
                    if (!CommonUtils.isOffsetID(threadId)) {
                        threadObj.setNativeThreadId(threadId);
                        mNativeThreadCache.put(threadId, threadObj);
                        needUpdate = true;
                    } else {
                        long id = CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getThreadId(threadId);
                        if (id > 0) {
                            threadObj.setNativeThreadId(id);
                            mNativeThreadCache.put(id, threadObj);
                            needUpdate = true;
                        }
                    }
                }
            }
            // An entry without a number takes the given one, is indexed by it and saved.
            if (TextUtils.isEmpty(threadObj.getPhoneNumber()) && !TextUtils.isEmpty(phoneNumber)) {
                threadObj.setPhoneNumber(phoneNumber);
                addObjByNumber(phoneNumber, threadObj);
                needUpdate = true;
            }
            if (needUpdate) {
                updateDataStorage(threadObj, TeleMessageApp.getTeleMessageAppContext());
            }
        }

        return threadObj;
    }

    /**
     * Appends without checking for duplicates, so adding the same entry twice leaves two
     * references in the list.
     */
    private void addObjByNumber(String number, ThreadObj threadObj) {
        String key = keyPhoneNumber(number);
        List<ThreadObj> list = mPhoneNumbersCache.get(key);
        if (list != null) {
            list.add(threadObj);
        } else {
            list = new ArrayList<>();
            list.add(threadObj);
            mPhoneNumbersCache.put(key, list);
        }
    }

    /**
     * When getObj finds nothing, builds an entry with the system notification-sound setting URI as
     * its sound. It starts unlocked, unmuted and unblocked, with notifications on and _id 0. The
     * entry is placed in the local or native map by isOffsetID; with no positive id it is indexed
     * only by phone number. The row is then inserted so the entry gets its _id for later updates
     * by _id.
     */
    private ThreadObj getOrCreateObj(long threadId, String phoneNumber) {
        ThreadObj threadObj = getObj(threadId, phoneNumber);
        if (threadObj == null) {
            if (threadId > 0) {
                if (CommonUtils.isOffsetID(threadId)) {
                    threadObj = new ThreadObj(threadId, 0, 0, "content://settings/system/notification_sound", 0, phoneNumber, 0, 0, null, true);
                    mLocalThreadCache.put(threadId, threadObj);
                } else {
                    threadObj = new ThreadObj(0, threadId, 0, "content://settings/system/notification_sound", 0, phoneNumber, 0, 0, null, true);
                    mNativeThreadCache.put(threadId, threadObj);
                }
                if (!TextUtils.isEmpty(phoneNumber)) {
                    addObjByNumber(phoneNumber, threadObj);
                }
            } else {
                threadObj = new ThreadObj(0, 0, 0, "content://settings/system/notification_sound", 0, phoneNumber, 0, 0, null, true);
                addObjByNumber(phoneNumber, threadObj);
            }
            writeToDataStorage(threadObj, TeleMessageApp.getTeleMessageAppContext());
        }
        return threadObj;
    }


    /**
     * The lock flag is stored as 1 or 0, and only 1 counts as locked in checkLockStateThread.
     */
    public void updateLockThread(Context context, long threadId, long nativeThreadID, boolean isLocked, String number) {
        ThreadObj threadObj = getOrCreateObj(threadId, number);
        threadObj.setmLocked(isLocked ? 1 : 0);
        updateDataStorage(threadObj, context);
    }

    /**
     * After the row is saved, the block manager records the change time and starts its API call,
     * so each block or unblock also starts a server update.
     */
    public void updateBlockNumber(Context context, long threadId, String number, boolean isBlocked) {
        ThreadObj threadObj = getOrCreateObj(threadId, number);
        threadObj.setBlock(isBlocked ? 1 : 0);
        updateDataStorage(threadObj, context);
        TMBlockNumberManager.getInstance(context).updateChangeTime();
        TMBlockNumberManager.getInstance(context).startApiCall();
    }

    /**
     * updateMutedDate receives both the flag and the date. Observers are notified after the row is
     * written, so they read the new state.
     */
    public void updateMuteThread(Context context, long threadId, long nativeThreadId, String number, long isMuted, Boolean showNotification, LocalDateTime date) {
        ThreadObj threadObj = getOrCreateObj(threadId, number);
        threadObj.updateMutedDate(isMuted, date);
        threadObj.setShowNotification(showNotification);
        updateDataStorage(threadObj, context);
        CommonUtils.sendObserverEvent(context);
    }

    /**
     * Uses the current local time as the mute date.
     */
    public void updateMuteThread(Context context, long threadId, long nativeThreadId, String number, long isMuted, boolean showNotification) {
        updateMuteThread(context, threadId, nativeThreadId, number, isMuted, showNotification, LocalDateTime.now());
    }

    public void updateCustomRingtone(Context context, long threadId, String number, String sound) {
        ThreadObj threadObj = getOrCreateObj(threadId, number);
        threadObj.setmSound(sound);
        updateDataStorage(threadObj, context);
    }

    /**
     * The target entry is found or created by the new number alone, with id 0. It receives the old
     * entry's hide, sound, lock and mute state. The block flag and notification flag are not
     * copied, and the old entry and its row are left as they were.
     */
    public void updateNumberByThreadObj(Context context, ThreadObj oldThreadObj, String newNumber) {
        ThreadObj threadObj = getOrCreateObj(0, newNumber);
        threadObj.setHide(oldThreadObj.getHide());
        threadObj.setmSound(oldThreadObj.getSound());
        threadObj.setmLocked(oldThreadObj.getLocked());
        threadObj.updateMutedDate(oldThreadObj.getMute(), oldThreadObj.getLastMutedDate());
        updateDataStorage(threadObj, context);
    }

    /**
     * getObj can first back-fill ids and write the row, and the row is then deleted.
     */
    public void removeFromDb(Context context, String number, long threadId) {
        ThreadObj threadObj = getObj(threadId, number);
        if (threadObj != null) {
            deleteThreadFromDataStorage(context, threadObj);
        }
    }

    /**
     * Rewrites every column of the row whose _id matches the entry. Failures are only logged, so
     * the in-memory entry can then differ from the table.
     */
    private void updateDataStorage(ThreadObj threadObj, Context context) {
        ContentValues cv = new ContentValues();
        try {
            final String selectionClause = "_id = " + threadObj.get_id();
            String strMutedDate = null;
            if (threadObj.getLastMutedDate() != null) {
                strMutedDate = DATE_PATTERN.format(threadObj.getLastMutedDate());
            }
            cv.put("thread_id", threadObj.getThreadId());
            cv.put("native_thread_id", threadObj.getNativeThreadId());
            cv.put("thread_locked", threadObj.getLocked());
            cv.put("thread_sound", threadObj.getSound());
            cv.put("thread_mute", threadObj.getMute());
            cv.put("thread_number", threadObj.getPhoneNumber());
            cv.put("thread_hide", threadObj.getHide());
            cv.put("block_number", threadObj.getBlock());
            cv.put("last_muted_date", strMutedDate);
            int showNotification = threadObj.getShowNotification() ? 1 : 0; //boolean is actually stored as integer
            cv.put("show_notification", showNotification);
            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.THREAD_INFO_CONTENT_URI,
                    cv, selectionClause, null);
        } catch (Exception e) {
            Log.e(TAG, "Update to TableThreadInfo failed", e);
        }
    }

    /**
     * True only when an entry exists and its lock value is exactly 1. The lookup goes through
     * getObj, so checking can also back-fill and save ids.
     */
    public boolean checkLockStateThread(long threadID, String phoneNumber) {
        ThreadObj threadObj = getObj(threadID, phoneNumber);
        return !(threadObj == null || threadObj.getLocked() != 1);
    }

    public boolean checkLockStateThread(Conversation conv) {
        return checkLockStateThread(conv.getThreadId(), getNumberFromConversation(conv));
    }

    /**
     * Returns null for broadcasts and groups and for any conversation without exactly one
     * recipient, because the settings are keyed by a single number.
     */
    public static String getNumberFromConversation(Conversation conv) {
        String number = null;
        if (conv.getBroadcastId() > 0 || conv.getGroupId() > 0) {
            return number;
        }
        if (conv != null && conv.getRecipients() != null && conv.getRecipients().size() == 1) {
            number = conv.getRecipients().get(0).getNumber();
        }
        return number;
    }

    /**
     * Called with true once the conversations are deleted, and with false when the group-exit
     * request fails and nothing was deleted.
     */
    public static interface  IDeleteResult{
        void onFinish(boolean result);
    }

    /**
     * When telephony data is also removed, the active groups that are not locked are first left in
     * one "ExitGroupOperation" request, and deletion runs only in its success callback. On failure
     * a toast is shown and nothing is deleted. When telephony data is kept, no groups are
     * collected and deletion runs at once on the calling thread.
     */
    public static void deleteAllThreadsFromConversationList(final Context context, final boolean removeFromTelephony, final IDeleteResult result) {
        Log.d(TAG, "deleteAllThreadsFromConversationList");
        final List<Conversation> conversationList = queryAllThreads(context);
        List<Long> groupIDsList = new ArrayList<>();
        if (removeFromTelephony) {
            for (Conversation conversation : conversationList) {
                // A null number makes the lock check use the thread id alone.
                if (conversation.isGroup() && GroupOperationUtils.isActivGroup(context, (ConversationGroup) conversation) && !ThreadsStorage.getInstance(context).checkLockStateThread(conversation.getThreadId(), null)) {
                    groupIDsList.add(conversation.getGroupId());
                }
            }
        }

        if (groupIDsList.size() > 0) {
            TMNetworkManager.getInstance().getUpdateGroupRequest(context, new ITMRequest() {
                @Override
                public void onSuccess(TMRequest tmRequest, Object o) {
                    deleteAllThreadsFromConversationListAfterExitGroups(context, removeFromTelephony, conversationList);
                    result.onFinish(true);
                }

                @Override
                public void onFailure(TMRequest tmRequest, Object o) {
                    Toast toast = Toast.makeText(context, context.getString(R.string.on_failure_to_delete_all_conversation_list_activity_base), Toast.LENGTH_SHORT);
                    toast.show();
                    result.onFinish(false);
                }
            }, groupIDsList, "ExitGroupOperation");
        } else {
            deleteAllThreadsFromConversationListAfterExitGroups(context, removeFromTelephony, conversationList);
            result.onFinish(true);
        }
    }

    /**
     * The multimedia caches are cleared once, after every conversation has been handled.
     */
    public static void deleteAllThreadsFromConversationListAfterExitGroups(Context context, boolean removeFromTelephony, List<Conversation> allConversations) {
        for (Conversation conv : allConversations) {
            deleteConversationThread(context, conv, removeFromTelephony);
        }
        CommonUtils.getInstance(context).clearMultimediaCaches();
    }

    /**
     * Same loop as the delete-all path, over the caller's selection and without any group exit.
     */
    public static void deleteSelectedThreadsFromConversationList(Context context, boolean removeFromTelephony, List<Conversation> selectedConversations) {
        for (Conversation conv : selectedConversations) {
            deleteConversationThread(context, conv, removeFromTelephony);
        }
        CommonUtils.getInstance(context).clearMultimediaCaches();
    }

    /**
     * Single-conversation form; it also clears the multimedia caches afterwards.
     */
    public static void deleteConversation(Context context, Conversation conv, boolean removeFromTelephony) {
        deleteConversationThread(context, conv, removeFromTelephony);
        CommonUtils.getInstance(context).clearMultimediaCaches();
    }

    /**
     * Locked conversations are skipped entirely, and a conversation with no settings entry counts
     * as unlocked. For the others, the conversation type chooses the ids to delete: type 2 uses
     * the thread id, type 1 the local thread id, and type 3 both. Then a "cleared" notice is added
     * to the kept thread for groups, and for broadcasts or types 1 and 3 when telephony is kept.
     * The observer event is sent in every case, locked or not.
     */
    private static void deleteConversationThread(Context context, Conversation conv, boolean removeFromTelephony) {
        long threadID = conv.getThreadId();
        long localThreadID = conv.getLocalThreadId();
        long groupId = conv.getGroupId();
        int broadcastId = conv.getBroadcastId();
        String recipientNumbers = conv.getDisplayNames();
        int conversationType = conv.getConversationType();

        if (broadcastId > 0) {
            ArrayList<GlobalGroup> groupsList = (ArrayList<GlobalGroup>) conv.getGlobalGroups();
            if (groupsList != null) {
                ArrayList<String> stringIds = new ArrayList<>();
                for (GlobalGroup grp : groupsList) {
                    stringIds.add("" + grp.getParticipantId());
                }
            }
        }

        // Reads the map directly instead of using getObj, so checking here never back-fills or
        // writes a row.
        ThreadObj threadObj = ThreadsStorage.getInstance(context).getThreadObj(conv.getThreadId());
        if (threadObj == null || threadObj.getLocked() == 0) {
            switch (conversationType) {
                case 2 : {
                    deletedThreadFromConversationList(context, threadID, removeFromTelephony);
                    CommonUtils.deleteThreadAllDataStorages(context, conv);
                    break;
                }
                case 1 : {
                    deletedThreadFromConversationList(context, localThreadID, removeFromTelephony);
                    CommonUtils.deleteThreadAllDataStorages(context, conv);
                    break;
                }
                case 3 : {
                    deletedThreadFromConversationList(context, threadID, removeFromTelephony);
                    deletedThreadFromConversationList(context, localThreadID, removeFromTelephony);
                    CommonUtils.deleteThreadAllDataStorages(context, conv);
                    CommonUtils.deleteThreadAllDataStorages(context, localThreadID, null);
                    break;
                }
            }

            // Any other type deletes nothing, but the conversation is still dropped from the
            // conversation cache.
            conv.removeFromCache();

            if (groupId > 0) {
                // For a group, the "cleared group" notice is always written into the sent box,
                // timestamped now, in the thread given by revertOffsetID of the local thread id.
                Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
                CommonUtils.appendIPParameter(builder);
                Uri adddedUri = builder.build();
                long ipThreadId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
                String body = context.getString(R.string.cleared_group);
                Telephony.Sms.addIPMessageToUri(context, context.getContentResolver(), adddedUri, recipientNumbers,
                        body, null, Long.valueOf(System.currentTimeMillis()), true, false, ipThreadId, 73, 0, -1L);
                conv.removeFromCache();
            } else {
                // When telephony data is kept, the thread stays, so a notice is added to show that
                // it was cleared.
                if (removeFromTelephony == false) {
                    Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
                    CommonUtils.appendIPParameter(builder);
                    if (broadcastId > 0) {
                        CommonUtils.appendIPParameter(builder);
                        long ipThreadId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
                        String body = context.getString(R.string.cleared_broadcast);
                        Telephony.Sms.addIPMessageToUri(context, context.getContentResolver(), builder.build(), recipientNumbers,
                                body, null, Long.valueOf(System.currentTimeMillis()), true, false, ipThreadId, 73, 0, -1L);
                        conv.removeFromCache();
                    } else {
                        // A type 2 conversation gets no notice here.
                        if (conversationType == 1 || conversationType == 3) {
                            long ipThreadId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
                            String body = context.getString(R.string.cleared_chat);
                            Telephony.Sms.addIPMessageToUri(context, context.getContentResolver(), builder.build(), recipientNumbers,
                                    body, null, Long.valueOf(System.currentTimeMillis()), true, false, ipThreadId, 73, 0, -1L);
                            conv.removeFromCache();
                        }
                    }
                }
            }
        }
        CommonUtils.sendObserverEvent(context);
     }

    /**
     * Deletes the thread URI for the given id after UriChooser routes it. When telephony data is
     * kept, the save-thread parameter is added to the delete URI first.
     */
    public static void deletedThreadFromConversationList(Context context, long threadID, boolean removeFromTelephony) {
        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadID);
        uri = UriChooser.getUri(uri);
        if (removeFromTelephony == false) {
            Uri.Builder builder = uri.buildUpon();
            CommonUtils.appendSaveThreadParameter(builder);
            uri = builder.build();
        }
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Reads every thread row into Conversation objects. On failure the error is logged and the
     * rows read so far are returned, which may be an empty list.
     */
    public static List<Conversation> queryAllThreads(Context context) {
        List<Conversation> conversationList = new ArrayList<>();
        Cursor cursor = null;
        Uri mConversationsUri = UriChooser.getUri(Conversation.sAllThreadsUri);
        try {
            cursor = context.getContentResolver().query(
                    mConversationsUri,
                    null,
                    null,
                    null,
                    "true");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    conversationList.add(Conversation.createConversationFromCursor(context, cursor, true));
                }
            }
        }
        catch (Exception ex){
            Log.e(TAG, "queryAllThreads failed ", ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversationList;
    }

    /**
     * Only groups are handled, with no lock check. After a successful exit request, each group's
     * thread and its groups-table row are deleted and the object's thread id is cleared. When
     * telephony data is kept or no group is active, nothing is done and true is reported.
     */
    public static void deleteAllGroupsConversationList(final Context context, final boolean removeFromTelephony, final IDeleteResult result) {
        Log.d(TAG, "deleteAllThreadsFromConversationList");
        List<Conversation> conversationList = queryAllThreads(context);
        List<ConversationGroup> groupsList = new ArrayList<>();
        List<Long> groupIDsList = new ArrayList<>();
        if (removeFromTelephony) {
            for (Conversation conversation : conversationList) {
                if (conversation.isGroup()) {
                    ConversationGroup group = (ConversationGroup) conversation;
                    if (GroupOperationUtils.isActivGroup(context, group)) {
                        groupIDsList.add(conversation.getGroupId());
                        groupsList.add(group);
                    }
                }
            }
        }
        if (groupIDsList.size() > 0) {
            TMNetworkManager.getInstance().getUpdateGroupRequest(context, new ITMRequest() {
                @Override
                public void onSuccess(TMRequest tmRequest, Object o) {
                    Log.d(TAG, "deleteAllThreadsFromConversationList onSuccess");
                    // groupsList is filled before the request is sent, and the callback only reads
                    // it, so the groups deleted here are exactly the ones that were exited.
                    for (ConversationGroup group : groupsList) {
                                Log.d(TAG, "delete groupID: " +  group.getGroupId() + "(" + group.getName() + ") ,threadID:" + group.getThreadId());
                                GroupOperationUtils.deleteGroup(context, group.getThreadId());
                                TableGroup.deleteThreadFromGroupsTable(group.getGroupId(), context);
                                group.clearThreadId();
                    }
                    result.onFinish(true);
                }

                @Override
                public void onFailure(TMRequest tmRequest, Object o) {
                    Log.d(TAG, "remove all groups failed");
                    result.onFinish(false);
                }
            }, groupIDsList, "ExitGroupOperation");
        } else {
            result.onFinish(true);
        }
    }

    public static int deleteAllThreadObj(Context context) {
        return -1;
    }
}
