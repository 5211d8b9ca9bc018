/*
 * Action-bar setup hook; ActivityBase calls it once after first resume.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

public interface IActionBar {
    public void handleActionBar() throws Exception;
}
