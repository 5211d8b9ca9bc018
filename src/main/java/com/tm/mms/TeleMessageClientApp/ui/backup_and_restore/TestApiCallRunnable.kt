/*
 * A stateless Runnable singleton whose run body is empty, so running it does nothing.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

// ****************************************************************************************************
// TestApiCallRunnable
// ****************************************************************************************************
internal object TestApiCallRunnable : Runnable {
    override fun run() {}
}
