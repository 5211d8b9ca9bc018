/*
 * Event type posted on the EventBus; BackupJob finishes its pending job when it receives one.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore;

import org.greenrobot.eventbus.EventBus;

public class BackupFinishEvent extends EventBus {
}
