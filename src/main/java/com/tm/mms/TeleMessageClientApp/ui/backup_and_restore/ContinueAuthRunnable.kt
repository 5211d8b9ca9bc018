/*
 * Finishes Google sign-in on the shared GoogleApi from an OAuth token response: it stores the
 * credential and refresh token, saves preferences, builds the Drive client, signals that backup
 * may continue, and finally reports the outcome through authDone. A null error message there means
 * success.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive

import org.greenrobot.eventbus.EventBus

internal class ContinueAuthRunnable(
    private val background: GoogleApi.ContinueAuthWithAuthCode_Background,
    private val errorMsg: String?,
    private val tokenResponse: GoogleTokenResponse?
) : Runnable {
    override fun run() {
        // error message, null on success
        var errorMsg = errorMsg

        // with errorMsg = null, success
        if (null != tokenResponse && null == errorMsg) {

            // apply the token response to the credential
            background.api._credential.setFromTokenResponse(tokenResponse)

            // check refresh token
            val rToken = background.api._credential.refreshToken
            // A refresh token is copied only when the response carried one, so a previously saved
            // token is kept otherwise.
            if (null != rToken) {
                background.api._refreshToken = background.api._credential.refreshToken
            }
            background.api._loggedIn = true
            background.api.saveToPrefs()

            // create drive object  (save the drive object)
            val httpTransport: HttpTransport = NetHttpTransport()
            // The Drive client must be built after setFromTokenResponse, because it uses the
            // updated credential for its requests.
            val jsonFactory: JsonFactory = JacksonFactory.getDefaultInstance()
            val appInfo = background.api._context.applicationInfo
            // A labelRes of 0 means the app label has no string resource, so the non-localized
            // label is used as the name.
            val appName: String = if (appInfo.labelRes == 0) appInfo.nonLocalizedLabel.toString() else background.api._context
                .getString(appInfo.labelRes)
            background.api._drive = Drive.Builder(
                httpTransport,
                jsonFactory,
                background.api._credential
            )
                .setApplicationName(appName)
                .build()
            background.api.Log("New refresh token received")
            EventBus.getDefault().post(ContinueBackupEvent())
            background.api.isBackupExist()
        } else if (null == errorMsg) {
            // A missing response with no error supplies a default message, so authDone never
            // reports a failed exchange as success; an error passed in is forwarded unchanged.
            errorMsg = "Get token error."
        }

        // report result
        background.api.authDone(errorMsg)
    }
}
