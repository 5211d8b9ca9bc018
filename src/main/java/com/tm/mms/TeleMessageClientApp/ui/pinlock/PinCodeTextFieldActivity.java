/*
 * Specialises PinCodeActivity through two overridden hooks: it reports that it is not the lock
 * screen, and it starts with OPERATION_CREATE when no other operation is chosen.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

/**
 * PIN entry outside the lock screen: creating a PIN (operation 7, the default), changing it
 * (verify the current one, then a new one twice) or just confirming it before a setting changes.
 * Back only cancels here.
 */
public class PinCodeTextFieldActivity extends PinCodeActivity {

    @Override
    protected boolean isLockScreen() {
        return false;
    }

    @Override
    protected int getDefaultOperation() {
        return OPERATION_CREATE;
    }
}
