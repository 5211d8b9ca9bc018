/*
 * Callback taken by ArchiveManager.showPrivacyDialog, with one method for when the popup finishes.
 */
package com.tm.mms.TeleMessageClientApp.archive;

public interface IPrivacy {
    void onPopupFinish();
}
