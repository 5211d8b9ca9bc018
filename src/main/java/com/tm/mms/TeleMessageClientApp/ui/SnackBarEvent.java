package com.tm.mms.TeleMessageClientApp.ui;

/**
 * EventBus event asking the visible screen to show the permissions snackbar.
 */
public class SnackBarEvent {
}
