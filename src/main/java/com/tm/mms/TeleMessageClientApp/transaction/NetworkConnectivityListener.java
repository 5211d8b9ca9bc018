/*
 * Passes connectivity-change broadcasts on to interested handlers. startListening registers one
 * receiver with the given context. Each CONNECTIVITY_ACTION then posts every registered handler a
 * new Message whose what is the value stored for that handler. Handlers may register before or
 * after listening starts, and stopListening on the same object unregisters the receiver.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the data connection and sends each registered handler its message "what" whenever the
 * connection changes.
 */
public class NetworkConnectivityListener
{
    /**
     * Keyed by handler, so registering the same handler again replaces its what value instead of
     * adding a second message.
     */
    private final HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    private Context mContext;
    /**
     * Keeps start and stop from registering the receiver twice or unregistering it when it is not
     * registered. onReceive also drops broadcasts that arrive after a stop.
     */
    private boolean mListening;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!mListening || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                return;
            }
            for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet())
            {
                // Each handler gets its own obtained Message, with that handler as its target,
                // because one Message cannot be sent twice.
                Message message = Message.obtain(entry.getKey(), entry.getValue());
                entry.getKey().sendMessage(message);
            }
        }
    };

    public synchronized void startListening(Context context)
    {
        if (!mListening)
        {
            // The context is kept because unregistering must use the same context that registered
            // the receiver.
            mContext = context;
            context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mListening = true;
        }
    }

    public synchronized void stopListening()
    {
        if (mListening)
        {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
            mListening = false;
        }
    }

    public void registerHandler(Handler target, int what)
    {
        mHandlers.put(target, what);
    }

    public void unregisterHandler(Handler target)
    {
        mHandlers.remove(target);
    }
}
