/*
 * Callback contract for finished requests: onSuccess or onFailure receives the request itself, so
 * a listener shared by several requests can tell them apart. The negative ERROR_ codes mark
 * failures found on the client rather than a status from the server.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

/**
 * Result callback of a TMRequest, called on the main thread. onSuccess gets the request's parsed
 * result; onFailure gets its error, usually the Integer status (an HTTP code, a server resultCode
 * or one of the ERROR_ codes below).
 */
public interface ITMRequest {

    /** No Wi-Fi or mobile data when the request was about to run. */
    int ERROR_NO_CONNECTION = -1;
    /** The server could not be reached (SSL, timeout, refused connection, socket error). */
    int ERROR_SERVER_NOT_FOUND = -2;
    /** Network use is disabled by device management. */
    int ERROR_NOT_ALLOWED = -3;

    void onSuccess(TMRequest request, Object data);

    void onFailure(TMRequest request, Object data);
}
