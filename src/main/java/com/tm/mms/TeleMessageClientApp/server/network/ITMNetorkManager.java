/*
 * Calls a network manager offers: request finished, cancel all, queue a login task and backup.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

public interface ITMNetorkManager
{
    void onFinish(TMRequest request);
    void cancelAllRequest();
    void addLoginTask(TMRequest request);
    void backup();
}
