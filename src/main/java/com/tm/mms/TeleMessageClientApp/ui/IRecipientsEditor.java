/*
 * Contract for a recipients editor: it reports its state and discovery needs, receives discovery
 * constraints and newly created contact spans, and turns a Contact into a Spannable token.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.text.Spannable;

import com.tm.mms.TeleMessageClientApp.data.Contact;

public interface IRecipientsEditor {
    int getState() ;
    boolean isNeedDiscovery();
    boolean isNeedOnlyIpQuery();
    void onNewDiscoveryRequest(CharSequence constraint);
    void onNewContactCreated(Spannable item, int startIndex,
            int endIndex);
    Spannable contactToToken(Contact contact);
}
