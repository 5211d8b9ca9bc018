/*
 * Three callbacks that the picker header calls on its host, one per header action, each taking no
 * arguments and returning nothing.
 */
package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Actions of the "new contact / new group / new broadcast" header of the new-message picker. The
 * activity hosting AllContactsForNewMessage implements it.
 */
public interface IHeaderFunctions {
    void createContact();

    void createGroup();

    void createBroadcast();
}
