/*
 * Contract for main-screen fragments: refresh their toolbar behaviour and respond to the action
 * button with a Context.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

public interface ImainFragments {

    void updateToolbarBehaviour();

    void actionButtonClicked(Context context);
}
