/*
 * Singleton that builds a Google Sign-In client requesting the user's email and keeps it in a
 * shared field. addGoogleSignIn replaces that client on each call and then calls signIn.
 * handleSignInResult unpacks a completed sign-in task and logs either success or the ApiException
 * status code.
 */
package com.tm.mms.TeleMessageClientApp.google_sign_in

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.tm.logger.Log

object SignWithGoogleAccount {

    val RC_SIGN_IN = 121
    private var mGoogleSignInClient : GoogleSignInClient? = null


    public fun addGoogleSignIn(mContext: Context) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
        signIn()
    }


    private fun signIn() {
            if (mGoogleSignInClient != null)
            mGoogleSignInClient!!.signInIntent
    }


    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult with ApiException::class.java rethrows that exception from a failed task
            // so the catch below can log its status code; other exception types are not caught
            // here.
            val account = completedTask.getResult(ApiException::class.java)
            Log.d("signInResult", "successfully");


        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.d("signInResult", "signInResult:failed code=" + e.statusCode);

        }
    }
}
