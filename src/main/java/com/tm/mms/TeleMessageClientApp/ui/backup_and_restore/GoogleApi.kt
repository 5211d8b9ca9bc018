/*
 * Holds Google sign-in state and performs every Drive app-data operation for the chat backup.
 * Sign-in goes startAuth, then handleSignInResult, then a token exchange on a new thread, then
 * authDone on the main thread, which stores the account and schedules periodic backups. Lookup,
 * backup, restore and delete go through drive() and run one at a time on a single-thread executor.
 * They report only by posting EventBus events. The refresh token and logged-in flag are read from
 * the prefs file in init and written back by saveToPrefs.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse
import com.google.api.client.http.FileContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.FileList
import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.pref.PrefManager
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import org.greenrobot.eventbus.EventBus

/**
 * Google sign-in and the Drive app-data folder that holds the chat backup (the zips made by
 * ZipCreator plus its check file). Drive work runs on one background thread and reports through
 * EventBus. The sign-in asks for a server auth code, which ContinueAuthWithAuthCode_Background
 * exchanges for tokens; the refresh token is kept in the "prefs" file.
 */
class GoogleApi(context: Context) {
    var _context: Context = context
    /**
     * Built in init from the OAuth client id and secret resources, with the saved refresh token
     * when there is one; drive() builds its client on it.
     */
    var _credential: GoogleCredential
    var _refreshToken: String? = null
    /**
     * Gates both drive() and startWorkManager(); restored from prefs in init.
     */
    var _loggedIn = false
    /**
     * Cached by drive() once built and reused by every later call.
     */
    var _drive: Drive? = null

    /**
     * Used to hand the token exchange result back to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * All Drive work queued here runs in order on one thread, so a lookup, backup, restore or
     * delete never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Stops a second backUpFiles call from queuing while one is in progress; cleared in the
     * worker's finally block.
     */
    private val backupRunning = AtomicBoolean(false)
    /**
     * Carries the signed-in e-mail from handleSignInResult to authDone, which writes it under
     * KEY_ACCOUNT.
     */
    private var pendingAccount: String? = null

    init {
        _credential = GoogleCredential.Builder()
            .setTransport(NetHttpTransport())
            .setJsonFactory(JacksonFactory.getDefaultInstance())
            .setClientSecrets(clientId(), clientSecret())
            .build()
        // Mode 0 is Context.MODE_PRIVATE.
        val prefs = _context.getSharedPreferences(PREFS, 0)
        _refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null)
        _loggedIn = prefs.getBoolean(KEY_LOGGED_IN, false)
        if (_refreshToken != null) _credential.setRefreshToken(_refreshToken)
    }

    fun setContext(context: Context) {
        _context = context
    }

    fun isLoggedIn(): Boolean = _loggedIn

    private fun clientId(): String = _context.getString(R.string.google_drive_client_id)

    private fun clientSecret(): String = _context.getString(R.string.google_drive_client_secret)

    fun Log(msg: String) {
        Log.d(TAG, msg)
    }

    /**
     * Writes asynchronously through apply(). Call it after changing _refreshToken or _loggedIn so
     * that init restores the new values next time.
     */
    fun saveToPrefs() {
        _context.getSharedPreferences(PREFS, 0).edit()
            .putString(KEY_REFRESH_TOKEN, _refreshToken)
            .putBoolean(KEY_LOGGED_IN, _loggedIn)
            .apply()
    }

    /**
     * The Drive client: the one built at sign-in, else one on the saved credential. [driveFactory],
     * when set, builds it instead (the seam for a stand-in Drive).
     */
    @Synchronized
    fun drive(): Drive? {
        // Built lazily under the object lock, so concurrent callers share one client. While
        // _loggedIn is false this returns null, and every caller treats that as not signed in.
        if (_drive == null && _loggedIn) {
            _drive = driveFactory?.create(this) ?: Drive.Builder(
                NetHttpTransport(), JacksonFactory.getDefaultInstance(), _credential
            ).setApplicationName(_context.applicationInfo.loadLabel(_context.packageManager).toString())
                .build()
        }
        return _drive
    }

    /** Opens the Google account chooser; the activity hands the result to handleSignInResult. */
    fun startAuth(activity: Activity) {
        if (clientId().isEmpty()) {
            Log.e(TAG, "startAuth: no OAuth client id (google_drive_client_id)")
            return
        }
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_APPDATA))
            .requestServerAuthCode(clientId(), true)
            .build()
        val client = GoogleSignIn.getClient(activity, options)
        // Signing out first makes the chooser appear, so another account can be picked.
        client.signOut().addOnCompleteListener {
            // RC_SIGN_IN is the request code the activity must match before passing the result to
            // handleSignInResult.
            activity.startActivityForResult(client.signInIntent, RC_SIGN_IN)
        }
    }

    fun handleSignInResult(result: GoogleSignInResult?) {
        val account = result?.signInAccount
        val authCode = account?.serverAuthCode
        // A null result, a failed status or a missing server auth code each stop here without
        // posting any event.
        if (result == null || !result.isSuccess || authCode.isNullOrEmpty()) {
            Log.e(TAG, "handleSignInResult: sign-in failed, status " + result?.status)
            return
        }
        pendingAccount = account?.email
        // The exchange makes a blocking network call, so it runs on its own thread rather than on
        // the worker executor.
        Thread(ContinueAuthWithAuthCode_Background(this, authCode)).start()
    }

    /** End of the token exchange (main thread): errorMsg is null on success. */
    fun authDone(errorMsg: String?) {
        // On failure only BackupInternetConnectionError is posted; no account is stored and no
        // work is scheduled.
        if (errorMsg != null) {
            Log.e(TAG, "authDone: $errorMsg")
            EventBus.getDefault().post(BackupInternetConnectionError())
            return
        }
        _context.getSharedPreferences(PREFS, 0).edit()
            .putString(KEY_ACCOUNT, pendingAccount ?: "").apply()
        // startWorkManager reads _loggedIn and the schedule preferences, so it cancels instead of
        // scheduling if either says off.
        startWorkManager()
    }

    /** Looks for this user's check file on Drive; posts BackupFoundEvent (and the size/date found). */
    fun isBackupExist() {
        // When not signed in this returns without posting anything.
        val drive = drive() ?: return
        worker.execute {
            try {
                val check = listAppData(drive).firstOrNull { it.name == CHECK_FILE }
                // readCheckFile also returns null for another user's check file, so both that case
                // and a missing file report no backup.
                val info = if (check == null) null else readCheckFile(drive, check.id)
                if (info == null) {
                    post(BackupFoundEvent(false, null, null))
                } else {
                    // info is (size, date): the date is stored as the last-backup time, and the
                    // size goes out again in UpdateSizeEvent.
                    PrefManager.setLongPref(_context, R.string.google_drive_last_pref, info.second)
                    post(BackupFoundEvent(true, info.second, info.first))
                    post(UpdateSizeEvent(info.first))
                }
            } catch (e: IOException) {
                Log.e(TAG, "isBackupExist", e)
                post(BackupInternetConnectionError())
            }
        }
    }

    /** Zips the databases, preferences (and media) and uploads them, replacing the previous backup. */
    fun backUpFiles() {
        val drive = drive()
        if (drive == null) {
            Log.d(TAG, "backUpFiles: not signed in")
            post(UpdateProgressEvent(-3.0, 0, 0, 0))
            return
        }
        // compareAndSet admits one backup at a time; a call made while another is running returns
        // at once and posts nothing.
        if (!backupRunning.compareAndSet(false, true)) return
        worker.execute {
            var files: List<File> = emptyList()
            try {
                // The files handed back (the zips and the check file) are uploaded inside the
                // callback. They are recorded first so the finally block can remove the zips.
                ZipCreator(_context).getListFilesAndStartZip(object : ZipCreator.ZipCreatedListener {
                    override fun zipCreated(arrayListFile: ArrayList<File>) {
                        files = arrayListFile
                        upload(drive, arrayListFile)
                    }
                })
            } catch (e: IOException) {
                Log.e(TAG, "backUpFiles", e)
                post(BackupInternetConnectionError())
            } finally {
                // Local zips are deleted whether or not the upload succeeded, and the check file
                // is kept. If zipCreated never ran, files is still empty and nothing is deleted.
                files.filter { it.name.endsWith(".zip") }.forEach { it.delete() }
                backupRunning.set(false)
            }
        }
    }

    private fun upload(drive: Drive, files: ArrayList<File>) {
        // Remote files are keyed by name: a local file whose name already exists updates that
        // Drive file in place, and any other is created in appDataFolder.
        val existing = listAppData(drive).associateBy { it.name }
        var total = 0L
        files.forEachIndexed { i, file ->
            val content = FileContent(if (file.name.endsWith(".zip")) "application/zip" else "text/plain", file)
            val remote = existing[file.name]
            if (remote == null) {
                val create = drive.files().create(
                    com.google.api.services.drive.model.File().setName(file.name).setParents(listOf(APP_DATA)), content)
                // Progress listeners get the 1-based index, the file count and the file length;
                // for example, the second of three files gets (2, 3, length).
                create.mediaHttpUploader.setProgressListener(CreateFileProgressListener(i + 1, files.size, file.length()))
                create.setFields("id").execute()
            } else {
                val update = drive.files().update(remote.id, com.google.api.services.drive.model.File(), content)
                update.mediaHttpUploader.setProgressListener(UpdateFileProgressListener(i + 1, files.size, file.length()))
                update.setFields("id").execute()
            }
            // The check file is left out, so total is the summed size of the uploaded zips.
            if (file.name != CHECK_FILE) total += file.length()
        }
        // Files of an earlier backup that this one no longer has (media turned off) are removed.
        val names = files.map { it.name }
        // Reached only when every upload succeeded; an IOException earlier skips both the
        // deletions and the timestamp.
        existing.values.filter { it.name !in names }.forEach { drive.files().delete(it.id).execute() }
        PrefManager.setLongPref(_context, R.string.google_drive_last_pref, System.currentTimeMillis())
        post(UpdateSizeEvent(total))
    }

    /** Downloads this user's backup zips, unpacks them over the app data and reloads the preferences. */
    fun getAppDataFiles() {
        val drive = drive()
        if (drive == null) {
            post(UpdateProgressEvent(-2.0, 0, 0, 0))
            return
        }
        worker.execute {
            try {
                val all = listAppData(drive)
                val check = all.firstOrNull { it.name == CHECK_FILE }
                // A missing check file, or one that belongs to another user, ends the restore
                // before anything is downloaded.
                if (check == null || readCheckFile(drive, check.id) == null) {
                    Log.d(TAG, "getAppDataFiles: no backup of this user")
                    post(UpdateProgressEvent(-2.0, 0, 0, 0))
                    return@execute
                }
                // Ref holders let GetAppDataFilesProgressListener update the index, running length
                // and zip list that this loop also reads.
                val files = Ref.ObjectRef<FileList>()
                files.element = FileList().setFiles(all.filter { it.name.endsWith(".zip") })
                val index = Ref.IntRef()
                val length = Ref.LongRef()
                val zipList = Ref.ObjectRef<ArrayList<File>>()
                zipList.element = ArrayList()
                val dir = File(_context.cacheDir, "restore")
                dir.mkdirs()
                for (remote in files.element.files) {
                    // Each Drive file is saved in cache/restore under the last path segment of its
                    // name.
                    index.element++
                    val target = File(dir, File(remote.name).name)
                    val out = Ref.ObjectRef<FileOutputStream>()
                    out.element = FileOutputStream(target)
                    val get = drive.files().get(remote.id)
                    get.mediaHttpDownloader.setProgressListener(
                        GetAppDataFilesProgressListener(index, files, out, length, target, zipList))
                    // Blocks until the whole file has been written to out.element.
                    get.executeMediaAndDownloadTo(out.element)
                    // The listener takes the file at progress 1.0; an empty or unsized one is taken here.
                    if (!zipList.element.contains(target)) {
                        out.element.close()
                        length.element += target.length()
                        zipList.element.add(target)
                    }
                }
                val zipCreator = ZipCreator(_context)
                val dataDir = _context.applicationInfo.dataDir
                // Every zip is unpacked into the app's data directory, in download order.
                for (zip in zipList.element) zipCreator.unzip(zip, dataDir)
                // Preferences arrive as XML files under app_parts. Each one is loaded into the
                // default or the named preferences and then deleted.
                for (isDefault in listOf(true, false)) {
                    val prefsFile = File(dataDir + "/app_parts/" + if (isDefault) "defaultSharedPref.xml" else "sharedPref.xml")
                    if (prefsFile.exists()) {
                        zipCreator.loadSharedPreferencesFromFile(prefsFile, isDefault)
                        prefsFile.delete()
                    }
                }
                // length is the total bytes downloaded, stored as the backup size.
                PrefManager.setLongPref(_context, R.string.google_drive_size_pref, length.element)
                val count = zipList.element.size
                post(UpdateProgressEvent(-1.0, length.element, count, count))
                post(UpdateProgressEvent(-2.0, length.element, count, count))
            } catch (e: IOException) {
                Log.e(TAG, "getAppDataFiles", e)
                post(BackupInternetConnectionError())
            }
        }
    }

    fun deleteBackUpInThread() {
        val drive = drive() ?: return
        worker.execute {
            try {
                // Deletes the files one by one; a failure part way leaves the remaining files and
                // posts DeletedBackupEvent(false).
                for (file in listAppData(drive)) drive.files().delete(file.id).execute()
                PrefManager.setLongPref(_context, R.string.google_drive_last_pref, -1)
                PrefManager.setLongPref(_context, R.string.google_drive_size_pref, 0)
                post(DeletedBackupEvent(true))
            } catch (e: IOException) {
                Log.e(TAG, "deleteBackUpInThread", e)
                post(DeletedBackupEvent(false))
            }
        }
    }

    /**
     * Schedules BackupWorker at the period of drive_daily_pref (a ScheduleBackup id), over Wi-Fi
     * only when wifi_pref is 0; cancels it when off or not signed in.
     */
    fun startWorkManager() {
        val context = _context.applicationContext
        // Unset or unknown schedule ids map to 0 days, which cancels the work; for example, WEEKLY
        // gives a 7-day period.
        val days = when (PrefManager.getIntPref(context, R.string.drive_daily_pref, 0)) {
            ScheduleBackup.DAILY.id -> 1L
            ScheduleBackup.WEEKLY.id -> 7L
            ScheduleBackup.MONTHLY.id -> 30L
            else -> 0L
        }
        // getInstance throws IllegalStateException when WorkManager is not initialised; then
        // nothing is scheduled or cancelled.
        val workManager = try {
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "startWorkManager: WorkManager is not initialised", e)
            return
        }
        if (days == 0L || !_loggedIn) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }
        // wifi_pref 0, the default, requires an unmetered network; any other value allows any
        // connected network.
        val network = if (PrefManager.getIntPref(context, R.string.wifi_pref, 0) == 0) NetworkType.UNMETERED else NetworkType.CONNECTED
        val request = PeriodicWorkRequest.Builder(BackupWorker::class.java, days, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build())
            .build()
        // UPDATE changes the period and constraints of work already enqueued under this name
        // instead of adding a second periodic job.
        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    /**
     * Lists only the appDataFolder space, with id, name and size, in a single page of up to 100
     * files; a null file list becomes empty.
     */
    private fun listAppData(drive: Drive): List<com.google.api.services.drive.model.File> =
        drive.files().list().setSpaces(APP_DATA).setFields("files(id,name,size)").setPageSize(100)
            .execute().files ?: emptyList()

    /** (size, date) from the check file "user,fileSizeToSet=N,lastBackupDate=D"; null when another user's. */
    private fun readCheckFile(drive: Drive, id: String): Pair<Long, Long>? {
        // The whole file is read into memory and decoded as UTF-8.
        val text = drive.files().get(id).executeMediaAsInputStream().use { String(it.readBytes()) }
        val parts = text.split(",")
        val user = TMCredentialsStore.getInstance().userName(_context)
        // With no stored user name any check file is accepted; otherwise the first comma field
        // must equal it.
        if (!user.isNullOrEmpty() && parts[0] != user) return null
        // For "u1,K=2048" where K is FILE_SIZE_TO_SET, the size is 2048. Pairs without exactly one
        // "=" are dropped, and a missing or non-numeric value becomes 0.
        val values = parts.drop(1).map { it.split("=") }.filter { it.size == 2 }.associate { it[0] to it[1].trim() }
        return Pair(values[FILE_SIZE_TO_SET]?.toLongOrNull() ?: 0L, values[LAST_BACKUP_DATA]?.toLongOrNull() ?: 0L)
    }

    private fun post(event: Any) {
        EventBus.getDefault().post(event)
    }

    /** Exchanges the server auth code for tokens off the main thread, then applies them there. */
    class ContinueAuthWithAuthCode_Background(val api: GoogleApi, private val authCode: String) : Runnable {
        /**
         * Never lets an IOException escape the thread; either the message or the response is
         * handed to ContinueAuthRunnable on the main thread.
         */
        override fun run() {
            var errorMsg: String? = null
            var response: GoogleTokenResponse? = null
            try {
                response = GoogleAuthorizationCodeTokenRequest(
                    NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                    api.clientId(), api.clientSecret(), authCode, ""
                ).execute()
            } catch (e: IOException) {
                // The exception's message, or its toString when it has none, becomes the error
                // text passed on.
                errorMsg = e.message ?: e.toString()
            }
            api.mainHandler.post(ContinueAuthRunnable(this, errorMsg, response))
        }
    }

    /** Builds the Drive client in place of the Google one (see [driveFactory]). */
    fun interface DriveFactory {
        /**
         * Called under drive()'s lock, and only while no client is cached.
         */
        fun create(api: GoogleApi): Drive
    }

    companion object {
        const val TAG = "GoogleApi"
        /**
         * Request code for the sign-in activity result.
         */
        const val RC_SIGN_IN = 121
        /**
         * SharedPreferences file holding the refresh token, the logged-in flag and the signed-in
         * account.
         */
        private const val PREFS = "prefs"
        private const val KEY_ACCOUNT = "GoogleSignedAccount"
        private const val KEY_REFRESH_TOKEN = "GoogleRefreshToken"
        private const val KEY_LOGGED_IN = "GoogleLoggedIn"
        /**
         * Drive's app-data space, used both as the list space and as the parent of created files.
         */
        private const val APP_DATA = "appDataFolder"
        /**
         * Left out of the uploaded size total, and required before a restore proceeds.
         */
        private const val CHECK_FILE = "check_backup.txt"
        private const val WORK_NAME = "BACKUP_WORKER_NAME"

        /** When set, drive() builds the client with it: a test can point Drive at a stand-in. */
        @JvmStatic
        var driveFactory: DriveFactory? = null
    }
}
