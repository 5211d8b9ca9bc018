/*
 * A subclass that adds nothing; startService and onSuccess name it as the class of their intents.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

public class SyncAccountsService extends SyncAccountsServiceBase {
}
