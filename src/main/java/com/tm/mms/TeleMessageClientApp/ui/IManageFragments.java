/*
 * Each call passes the calling PopUpFragmentBase, which the host uses as the reference point for
 * paging or for removal.
 */
package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Host of the incoming-message pop-up fragments (MultiPopUpActivity): paging between them and
 * removing one that is done.
 */
public interface IManageFragments {
    void moveToNext(PopUpFragmentBase fragment);

    void moveToPrev(PopUpFragmentBase fragment);

    void removefragment(PopUpFragmentBase fragment);
}
