/*
 * Keeps one process-wide list of Conversation objects and finds entries by linear scan, matching
 * either thread id form, the recipient set, the group id or the broadcast id. Every method locks
 * the single instance. Java locks are reentrant, so a caller already holding getInstance() for a
 * look-up-then-put sequence can call these methods without deadlock.
 */
package com.tm.mms.TeleMessageClientApp.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations in memory, found by thread id, by recipients, by group id or by broadcast id.
 * Callers synchronize on getInstance() around look-up-then-put sequences.
 */
public class Cache {
    private static final Cache sInstance = new Cache();
    private final List<Conversation> mCache = new ArrayList<Conversation>();

    private Cache() {
    }

    public static Cache getInstance() {
        return sInstance;
    }

    /** The conversation whose thread id or local thread id is threadId. */
    static Conversation get(long threadId) {
        // An id of zero or below never matches, so a conversation that has no thread yet is not
        // found by id.
        if (threadId <= 0) {
            return null;
        }
        synchronized (sInstance) {
            for (Conversation c : sInstance.mCache) {
                // Either id form matches, so a caller holding the store's id or the local id gets
                // the same object.
                if (c.getThreadId() == threadId || c.mLocalThreadId == threadId) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The plain (not group, not server broadcast) conversation with exactly these recipients. */
    static Conversation get(ContactList recipients) {
        synchronized (sInstance) {
            for (Conversation c : sInstance.mCache) {
                // Group and broadcast conversations are skipped, so a group with the same members
                // is never returned as the one-to-one conversation.
                if (c.groupId <= 0 && c.broadcastId <= 0 && c.getRecipients().hasSameNumbers(recipients)) {
                    return c;
                }
            }
        }
        return null;
    }

    public static Conversation getGroupConversation(long groupId) {
        if (groupId <= 0) {
            return null;
        }
        synchronized (sInstance) {
            for (Conversation c : sInstance.mCache) {
                if (c.groupId == groupId) {
                    return c;
                }
            }
        }
        return null;
    }

    public static Conversation getBroadcastConversation(long broadcastId) {
        if (broadcastId <= 0) {
            return null;
        }
        synchronized (sInstance) {
            for (Conversation c : sInstance.mCache) {
                if (c.broadcastId == broadcastId) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * @throws IllegalStateException when this conversation is already cached
     */
    public static void put(Conversation c) {
        synchronized (sInstance) {
            for (Conversation cached : sInstance.mCache) {
                // The check uses identity, not equals. A second object for the same thread is
                // accepted, and only putting the same object twice throws.
                if (cached == c) {
                    throw new IllegalStateException("cache already contains " + c);
                }
            }
            sInstance.mCache.add(c);
        }
    }

    static void remove(Conversation c) {
        synchronized (sInstance) {
            // Walking from the end lets remove(i) shift later items without skipping any, and
            // every occurrence of the same object is removed.
            for (int i = sInstance.mCache.size() - 1; i >= 0; i--) {
                if (sInstance.mCache.get(i) == c) {
                    sInstance.mCache.remove(i);
                }
            }
        }
    }

    static List<Conversation> all() {
        synchronized (sInstance) {
            // A copy is returned so callers can iterate after the lock is released without seeing
            // later puts or removes.
            return new ArrayList<Conversation>(sInstance.mCache);
        }
    }

    static void clear() {
        synchronized (sInstance) {
            sInstance.mCache.clear();
        }
    }
}
