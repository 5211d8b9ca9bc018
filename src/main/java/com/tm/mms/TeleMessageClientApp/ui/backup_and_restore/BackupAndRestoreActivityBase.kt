/*
 * Shows the backup settings screen and drives backups from it: choosing a Google account, the
 * backup schedule, the network option and whether media is included, plus starting or deleting a
 * backup. Settings are stored through PrefManager and read back into the summary views in
 * onCreate. A backup runs in BackupService and reports back through EventBus events, which reach
 * this activity only between onResume and onPause. If the user asks for a backup while not logged
 * in, isBackupClicked is set and sign-in starts; a later ContinueBackupEvent then retries the
 * backup once.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.pref.PrefManager
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Each of these properties calls findViewById on every access and asserts non-null with !!, so
 * reading one before setContentView, or with a layout lacking the id, throws NullPointerException.
 */
private val BackupAndRestoreActivityBase.account get() = findViewById<View>(R.id.account)!!
private val BackupAndRestoreActivityBase.account_summary get() = findViewById<android.widget.TextView>(R.id.account_summary)!!
private val BackupAndRestoreActivityBase.backup_button get() = findViewById<View>(R.id.backup_button)!!
private val BackupAndRestoreActivityBase.close get() = findViewById<View>(R.id.close)!!
private val BackupAndRestoreActivityBase.daily get() = findViewById<View>(R.id.daily)!!
private val BackupAndRestoreActivityBase.daily_summary get() = findViewById<android.widget.TextView>(R.id.daily_summary)!!
private val BackupAndRestoreActivityBase.delete get() = findViewById<View>(R.id.delete)!!
private val BackupAndRestoreActivityBase.drive_last get() = findViewById<android.widget.TextView>(R.id.drive_last)!!
private val BackupAndRestoreActivityBase.include_media get() = findViewById<android.widget.CompoundButton>(R.id.include_media)!!
private val BackupAndRestoreActivityBase.internetConnectionError get() = findViewById<View>(R.id.internetConnectionError)!!
private val BackupAndRestoreActivityBase.progressBar get() = findViewById<android.widget.ProgressBar>(R.id.progressBar)!!
private val BackupAndRestoreActivityBase.progress_bar_wrap get() = findViewById<View>(R.id.progress_bar_wrap)!!
private val BackupAndRestoreActivityBase.size get() = findViewById<android.widget.TextView>(R.id.size)!!
private val BackupAndRestoreActivityBase.statusOfProgress get() = findViewById<android.widget.TextView>(R.id.statusOfProgress)!!
private val BackupAndRestoreActivityBase.text_body get() = findViewById<android.widget.TextView>(R.id.text_body)!!
private val BackupAndRestoreActivityBase.wifi get() = findViewById<View>(R.id.wifi)!!
private val BackupAndRestoreActivityBase.wifi_summary get() = findViewById<android.widget.TextView>(R.id.wifi_summary)!!

/**
 * Activity that owns the backup settings views and reacts to backup events; mGoogleApi must be set
 * in onCreate before any handler uses it.
 */
class BackupAndRestoreActivityBase : ActivityBase() {



    val TAG = "BackupAndRestore"
    /**
     * Request code passed by signIn to startActivityForResult and matched in onActivityResult to
     * recognise the sign-in result.
     */
    val RC_SIGN_IN = 121
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Remembers that a backup was requested before sign-in finished, so the ContinueBackupEvent
     * handler can resume it.
     */
    private var isBackupClicked = false
    /**
     * Set in onCreate; handlers read it only after that, and any earlier access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mGoogleApi: GoogleApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        setContentView(R.layout.activity_backup_and_restore)

        mGoogleApi = GoogleApiInstance.getGoogleApiInstance(this)
        if (mGoogleApi.isLoggedIn()) {
            // The stored account name is shown only when logged in; an empty or missing value
            // leaves the layout's default summary text.
            var account = getSharedPreferences("prefs", 0).getString("GoogleSignedAccount", "")
            if (account != null && account.length > 0) {
                account_summary.setText(account)
            }
        }
        account.setOnClickListener {
            startGoogleSignInIfNeed()
        }
        backup_button.setOnClickListener {
            onBackupClick()
        }
        progressBar.progress = 50
        setupToolbar()
        // The schedule summary uses the list position matching the stored schedule id, or position
        // 0 when no entry matches.
        var positionCheckedListItem = getScheduleBackupCheckedListItem()
        val listScheduler = getListScheduler()
        daily_summary.setText(getString(listScheduler[positionCheckedListItem].periodicStringRes))
        // The stored value is an index into R.array.wifi and must be within that array's bounds.
        var positionCheckedListItemOfWifi = PrefManager.getIntPref(this, R.string.wifi_pref, 0)
        wifi_summary.setText(resources.getStringArray(R.array.wifi)[positionCheckedListItemOfWifi])
        var checked = PrefManager.getBooleanPref(this, R.string.include_media_pref, false)
        // Set before the change listener is attached below, so restoring the saved state does not
        // open the media confirmation dialog.
        include_media.isChecked = checked
        var googleDriveLast = PrefManager.getLongPref(this, R.string.google_drive_last_pref, -1)
        var googleDriveSize = PrefManager.getLongPref(this, R.string.google_drive_size_pref, 0)
        // -1 means no backup has been recorded; the delete handler writes the same value.
        if (googleDriveLast == -1L) {
            drive_last.setText(getString(R.string.never))
        } else {
            drive_last.setText(getDateTime(googleDriveLast))
        }
        size.setText(calculateSize(this,googleDriveSize));

        daily.setOnClickListener {
            dailyAlert()
        }
        wifi.setOnClickListener {
            wifiAlert()
        }

        close.setOnClickListener{

            // A negative status with fileNumber equal to arrayFileSize (0 == 0) puts the screen
            // back in its idle state: button shown, progress hidden.
            showProgressbar(-1,0, 0)

        }
        // Also fires when onCancelDialog unchecks the switch in code, which calls
        // turnIncludeMedia(false) and stores false again.
        include_media.setOnCheckedChangeListener{ switch, isChecked ->

            turnIncludeMedia(isChecked)
        }
        delete.setOnClickListener{
            onDeleteBackup()
        }

        // The voice-only flag swaps the body text for the voice-only backup message.
        if(CommonUtils.getVoiceOnlyFlag(this)){
            text_body.text = getString(R.string.backup_message_voice_only)
        }
    }

    override fun getBackgroundId(): Int {
        return R.color.bacground_activity_color;
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Registration here and unregistration in onPause are paired, so the event handlers below
        // run only while the screen is in the foreground.
        EventBus.getDefault().register(this);
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        EventBus.getDefault().unregister(this);
    }

    private fun onDeleteBackup(){
        Log.d(TAG, "onDeleteBackup create dialog")
        // The confirmed delete only starts the work through mGoogleApi; the result comes back
        // later as a DeletedBackupEvent.
        val builder = AlertDialog.Builder(this!!)
        builder.setTitle(R.string.delete_title)
        builder.setMessage(R.string.delete_backup_message)
        builder.setNegativeButton(R.string.cancel) { dialog, which ->
            dialog.dismiss()
        }
        builder.setPositiveButton(R.string.delete) { dialog, i ->
            Log.d(TAG, "onDeleteBackup clicked positive button")
            mGoogleApi.deleteBackUpInThread()
            dialog.dismiss()
        }
        builder.setCancelable(true)
        builder.create().show()
    }

    // A negative status hides the progress view once all files are done
    private fun showProgressbar(status: Int, fileNumber: Int, arrayFileSize : Int) {
        Log.d(TAG, "showProgressbar  = status")
        // Negative status hides progress only when fileNumber equals arrayFileSize; otherwise
        // nothing changes. Zero and above show the progress view, e.g. status 150, file 3 of 10
        // gives a full bar and text reading backup text, 3, files-from text, 10.
        if (status < 0) {
            if(fileNumber == arrayFileSize){
                backup_button.visibility = View.VISIBLE
                progress_bar_wrap.visibility = View.GONE
                statusOfProgress.text = getString(R.string.backup_backup_text)
            }

        } else {
            backup_button.visibility = View.GONE
            progress_bar_wrap.visibility = View.VISIBLE
            statusOfProgress.text = getString(R.string.backup_backup_text) + " "+ fileNumber + " " + getString(R.string.files_from) + " " + arrayFileSize
            if (status > 100)
                progressBar.setProgress(100)
            else
                progressBar.setProgress(status)
        }
    }

    /**
     * Checking the switch asks for confirmation before saving; unchecking saves false at once.
     * Cancel, back and outside taps all revert through onCancelDialog.
     */
    private fun turnIncludeMedia(isChecked: Boolean) {
        Log.d(TAG, "turnIncludeMedia ")
        if (isChecked) {
            Log.d(TAG, "turnIncludeMedia isChecked = " + isChecked + " ")
            val builder = AlertDialog.Builder(this!!)
            builder.setMessage(R.string.media_message)
            builder.setNegativeButton(R.string.cancel) { dialog, which ->
                Log.d(TAG, "turnIncludeMedia negative button clicked ")
                dialog.dismiss()
                onCancelDialog()
            }
            builder.setPositiveButton(R.string.ok) { dialog, i ->

                Log.d(TAG, "turnIncludeMedia ok clicked")
                // The summary shows the entry with id 3, the same id stored in drive_daily_pref on
                // the next lines.
                var listScheduler = getListScheduler()
                for (sc in listScheduler) {
                    if (sc.id == 3) {
                        daily_summary.setText(getString(sc.periodicStringRes))
                    }
                }
                PrefManager.setIntPref(this, R.string.drive_daily_pref, 3)
                PrefManager.setBooleanPref(this, R.string.include_media_pref, isChecked)
                // Turning media on also resets the network option to the first entry of
                // R.array.wifi, index 0.
                var positionCheckedListItemOfWifi = resources.getStringArray(R.array.wifi)
                wifi_summary.setText(positionCheckedListItemOfWifi[0])
                PrefManager.setIntPref(this, R.string.wifi_pref, 0)
                // The scheduled work is restarted so the new schedule and media setting take
                // effect.
                mGoogleApi.startWorkManager()
                dialog.dismiss()
            }
            builder.setCancelable(true)
            builder.setOnCancelListener { arg0 ->
                onCancelDialog()

            }
            builder.create().show()
        }else{
            PrefManager.setBooleanPref(this, R.string.include_media_pref, isChecked)
        }

    }

    /**
     * Undoes a declined media opt-in: unchecks the switch, stores false and re-enables the
     * schedule row.
     */
    private fun onCancelDialog() {
        include_media.setChecked(false)
        PrefManager.setBooleanPref(this, R.string.include_media_pref, false)
        daily.setEnabled(true)
        daily.setClickable(true)
    }


    /**
     * Offers the schedule list matching the current media setting with the saved entry
     * preselected. A choice stores the entry's id, not its position, updates the summary and
     * restarts the scheduled work.
     */
    private fun dailyAlert() {
        Log.d(TAG, "dailyAlert ")

        val builder = AlertDialog.Builder(this!!)
        builder.setTitle(R.string.daily_title)
        val listScheduler = getListScheduler()
        val sheduleAdapter = ScheduleAdapter(this,  listScheduler)
        var positionCheckedListItem = getScheduleBackupCheckedListItem()
        builder.setSingleChoiceItems(sheduleAdapter, positionCheckedListItem) { dialog, which ->
            daily_summary.setText(getString(listScheduler[which].periodicStringRes))
            PrefManager.setIntPref(this, R.string.drive_daily_pref, listScheduler[which].id)
            mGoogleApi.startWorkManager()
            dialog.dismiss()

        }
        builder.setCancelable(true)
        builder.setNegativeButton(R.string.cancel) { dialog, which ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    /**
     * Media and non-media backups use different schedule lists, picked by include_media_pref at
     * the moment of the call.
     */
    private fun getListScheduler():ArrayList<ScheduleBackup> {
        val listScheduler: ArrayList<ScheduleBackup>
        if (PrefManager.getBooleanPref(this, R.string.include_media_pref, false))
            listScheduler = ScheduleBackup.getIncludedMediaList()
        else
            listScheduler = ScheduleBackup.getExcludedMediaList()
        return listScheduler
    }

    /**
     * Maps the stored schedule id back to a list position; with no match it returns 0, and if
     * several entries share the id the last one wins. E.g. with ids 1, 2, 3 and stored id 3, it
     * returns 2.
     */
    private fun getScheduleBackupCheckedListItem():Int {
        var positionCheckedListItem = 0
        val listScheduler = getListScheduler()
        var i = PrefManager.getIntPref(this, R.string.drive_daily_pref, 0)
        for(x in 0..listScheduler.size-1){
            if(i == listScheduler[x].id){
                positionCheckedListItem = x
            }
        }
        return positionCheckedListItem
    }

    /**
     * Unlike the schedule dialog, this stores the chosen position in R.array.wifi and does not
     * restart the scheduled work.
     */
    private fun wifiAlert() {
        var positionCheckedListItem = PrefManager.getIntPref(this, R.string.wifi_pref, 0)
        Log.d(TAG, "wifiAlert ")
        val builder = AlertDialog.Builder(this!!)
        builder.setTitle(R.string.wifi_title)
        var lists = resources.getStringArray(R.array.wifi)
        builder.setSingleChoiceItems(lists, positionCheckedListItem) { dialog, which ->
            wifi_summary.setText(lists[which])
            PrefManager.setIntPref(this, R.string.wifi_pref, which)
            dialog.dismiss()
        }
        builder.setCancelable(true)
        builder.setNegativeButton(R.string.cancel) { dialog, which ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    private fun checkDriveLogin() {
        Log.d(TAG, "checkDriveLogin ")
        // Shows the login state as the toast text "true" or "false".
        Toast.makeText(this, mGoogleApi.isLoggedIn().toString(), Toast.LENGTH_LONG).show()
    }

    private fun onRestoreClick() {

        mGoogleApi.getAppDataFiles()
    }



    /**
     * Clears any earlier network error first; when not logged in, the request is remembered and
     * sign-in is started instead.
     */
    private fun onBackupClick() {
        Log.d(TAG, "onBackupClick")
        internetConnectionError.visibility = View.GONE

        if(mGoogleApi.isLoggedIn()){
            startBacUp()
        }else{
            isBackupClicked = true
            startGoogleSignIn()
        }
    }

    private fun startBacUp(){
        var intent = Intent()
        intent.setClass(this , BackupService::class.java)
        // From API 26 the platform requires startForegroundService for this start, and the service
        // must then call startForeground within a short time.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent)
        }else{
            startService(intent)
        }
    }

    /**
     * Returns only the upload_id query parameter of the given URI, e.g. "abc" for a URI ending in
     * ?upload_id=abc, or null when it is absent.
     */
    private fun getUploadId(get: String): String? {
        val uri = Uri.parse(get)
        val uploadId = uri.getAuthority()
        val authority = uri.getPath()
        val scheme = uri.getScheme()
        val queryList = uri.getQueryParameterNames()
        val paramAllList = uri.getQueryParameter("upload_id")
        return paramAllList
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult")

        // Only the sign-in request is handled. The email, or the empty-string resource when there
        // is none, goes to the account summary. The result, which is null when data is null, is
        // passed to mGoogleApi.
        if (requestCode == RC_SIGN_IN) {
            val signInAccount = GoogleSignIn.getSignedInAccountFromIntent(data)
            val result = data?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }
            if (result?.signInAccount?.email.isNullOrEmpty()) {
                account_summary.text = getString(R.string.empty)
            } else {
                account_summary.text = result?.signInAccount?.email
            }
            mGoogleApi.handleSignInResult(result)
        }
    }

    protected fun setToolbarTitle() {
        title = getString(R.string.chat_backup_title)
    }

    @Throws(Exception::class)
    public override fun handleActionBar() {
        setToolbarTitle()
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setTitle(getTitle())
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupToolbar() {
        // mToolbar comes from ActivityBase; the id is taken from the
        // com.tm.mms.TeleMessageClientApp.clalit R class.
        mToolbar = findViewById<View>(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)

    }

    /**
     * When already logged in, a dialog naming the current account must be confirmed before sign-in
     * starts again.
     */
    private fun startGoogleSignInIfNeed() {
        if (mGoogleApi.isLoggedIn()) {
            showWarningDialogBeforeSignIn()
        } else {
            startGoogleSignIn()
        }
    }

    private fun showWarningDialogBeforeSignIn() {
        var account = getSharedPreferences("prefs", 0).getString("GoogleSignedAccount", "")

        // The stored account name is formatted into the dialog message; it may be empty.
        var dialogMessage = getString(R.string.sign_in_dialog_message, account)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.sign_in_dialog_title)
        builder.setMessage(dialogMessage)
        builder.setNegativeButton(R.string.cancel_choosing_account) { dialog, which ->
            dialog.dismiss()
        }
        builder.setPositiveButton(R.string.continue_choosing_account) { dialog, i ->
            Log.d(TAG, "showWarningDialogBeforeSignIn clicked positive button")
            startGoogleSignIn()
            dialog.dismiss()
        }
        builder.setCancelable(true)
        builder.create().show()

    }

    private fun startGoogleSignIn() {
        mGoogleApi.startAuth(this)
    }

    /**
     * Builds a client that also requests the email address and starts its sign-in intent; the
     * outcome arrives in onActivityResult under RC_SIGN_IN.
     */
    fun addGoogleSignIn() {
        Log.d(TAG, "addGoogleSignIn")
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions)
        signIn()
    }

    private fun signIn() {
        Log.d(TAG, "signIn")

        val signInIntent: Intent? = mGoogleSignInClient?.getSignInIntent()
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * Only logs the outcome: success, or the ApiException status code on failure.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        Log.d(TAG, "handleSignInResult")
        try {
            val account = completedTask.getResult(ApiException::class.java)
            Log.d(TAG, " GoogleSignInAccount successfully")
        } catch (e: ApiException) {
            Log.d(TAG, " GoogleSignInAccount signInResult:failed code=" + e.statusCode)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home navigates back, and the item is still passed on to super.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }


    public fun updateProgress(progree: Int, fileSize: Long, fileIndex: Int, arrayFileSize: Int) {
        Log.d(TAG, "updateProgress progree = " + progree)
        // Forwards the percentage, file index and file count to showProgressbar; fileSize does not
        // affect the display.
        showProgressbar(progree, fileIndex, arrayFileSize)

    }

    public fun updateSizeAndDate(fileSize: Long) {
        // The last-backup time is not passed in; it is read from prefs, so it shows whatever value
        // is stored when the event arrives.
        var googleDriveLast = PrefManager.getLongPref(this, R.string.google_drive_last_pref)
        PrefManager.setLongPref(this, R.string.google_drive_size_pref, fileSize)
        size.setText(calculateSize(this, fileSize))
        drive_last.setText(getDateTime(googleDriveLast))

    }

    /**
     * ThreadMode.MAIN delivers these events on the main thread, which the view updates need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateProgressEvent) {
        Log.d(TAG, (event.progress.toDouble() * 100).toString())
        // progress is a fraction turned into a whole percent, truncated by toInt: 0.456 gives 45.
        updateProgress((event.progress.toDouble() * 100).toInt(), event.fileSize, event.fileNumber, event.arrayListSize);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateSizeEvent) {
        Log.d(TAG, event.fileSize.toString() )
        updateSizeAndDate(event.fileSize)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeletedBackupEvent) {
        // After a deletion the stored size goes back to 0 and the time to -1, but the label shows
        // the deleted text instead of the never text that onCreate would show.
        if(event.isDeleted){
            size.setText(calculateSize(this, 0))
            drive_last.setText(getString(R.string.deleted_backup_text))
            PrefManager.setLongPref(this, R.string.google_drive_last_pref, -1)
            PrefManager.setLongPref(this, R.string.google_drive_size_pref, 0)
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ContinueBackupEvent) {
        // Acts only if a backup was requested before sign-in. The flag is cleared first, so a
        // repeated event does nothing. If still not logged in, onBackupClick sets the flag again
        // and restarts sign-in.
        if(isBackupClicked){
            isBackupClicked = false
            onBackupClick()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BackupInternetConnectionError) {
        internetConnectionError()
    }
    /**
     * Returns the screen to its idle state like the close button, and also shows the error view,
     * which the next onBackupClick hides again.
     */
    private fun internetConnectionError(){
        backup_button.visibility = View.VISIBLE
        progress_bar_wrap.visibility = View.GONE
        statusOfProgress.text = getString(R.string.backup_backup_text)
        internetConnectionError.visibility = View.VISIBLE
    }


}
