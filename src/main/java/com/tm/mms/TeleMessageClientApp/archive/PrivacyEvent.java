/*
 * Class with no fields or methods, so an instance carries no data.
 */
package com.tm.mms.TeleMessageClientApp.archive;

public class PrivacyEvent {
}
