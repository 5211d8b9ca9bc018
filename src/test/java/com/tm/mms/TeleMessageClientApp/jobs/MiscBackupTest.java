/*
 * Runs the backup screen, the scheduled backup worker and job, and the restore service against a
 * DriveStandIn that keeps uploaded files in a temporary folder, while StandInServer answers the
 * app's server calls. Each test first resets the Google API holder and signs in to the drive. It
 * then drives the screen or starts a service, and polls the drive's files or the app's preferences
 * until the expected state appears. check_backup.txt serves as the marker that an upload has
 * finished, and its content changes with each backup, which lets the scheduled test tell a second
 * backup from the first.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.BackupAndRestoreActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.GoogleApi;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.GoogleApiInstance;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.RestoreService;
import com.tm.stub.server.DriveStandIn;
import com.tm.stub.server.StandInServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.BackupWorker;
import java.util.concurrent.Executors;
import androidx.work.WorkManager;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.BackupJob;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Chat backup to Google Drive (a stand-in keeping the files in a folder) and restore. */
@RunWith(FreshProcessRunner.class)
public class MiscBackupTest {
    private static final String ME = "+15551237101";
    /**
     * A new folder per test holds the drive's files, and the rule deletes it afterwards, so no
     * test sees another test's uploads.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private DriveStandIn drive;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches GoogleApiInstance, so the holder cannot hand back an API
        // bound to an earlier test's application.
        MiscProcess.reset();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        server.pointAppAt(app);
        drive = new DriveStandIn(tmp.newFolder("drive"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fetches the app's shared API holder for the current application and signs the drive in with
     * one account, whose name the backup screen then shows as its account summary.
     */
    private GoogleApi signInToGoogle() {
        GoogleApi api = GoogleApiInstance.INSTANCE.getGoogleApiInstance(app);
        drive.signIn(app, api, "dana@example.com");
        return api;
    }

    /**
     * Clicks the zero-based entry item in the list of the most recent dialog; the row view is
     * built from the adapter so performItemClick has a view, and the position doubles as the row
     * id.
     */
    private static void choose(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /**
     * Lists entry names in archive order; getNextEntry returns null after the last entry, which
     * ends the loop.
     */
    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    /** The backup screen has no caller in this build, so it is opened directly. */
    @Test
    public void chatBackupGoesToDriveAndComesBackOnRestore() throws Exception {
        Session.signUp(server, ME);
        signInToGoogle();
        Activity screen = Screens.start(new Intent(app, BackupAndRestoreActivityBase.class));
        assertEquals("dana@example.com", ((TextView) screen.findViewById(R.id.account_summary)).getText().toString());
        screen.findViewById(R.id.wifi).performClick();
        choose(1); // Wi-Fi or mobile data

        screen.findViewById(R.id.backup_button).performClick();
        // The test waits for check_backup.txt, not db_zip.zip, taking the marker as the end of an
        // upload; drive.files() can throw a checked exception, which a lambda cannot, so the
        // exception is wrapped.
        Background.waitUntil("the backup on Drive", () -> {
            try {
                return drive.files().containsKey("check_backup.txt");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000);
        Map<String, byte[]> files = drive.files();
        assertTrue(files.keySet().toString(), files.containsKey("db_zip.zip"));
        // The archive must hold both databases and the default preferences file; containsAll
        // ignores any other entries and their order.
        assertTrue(entries(files.get("db_zip.zip")).containsAll(List.of("tm_msg_info.db", "tm_emg_enc.db", "defaultSharedPref.xml")));
        Screens.waitUntil("the size shown", () -> ((TextView) screen.findViewById(R.id.size)).getText().toString().contains("KB"), 10000);

        // the data is lost: preferences cleared, the message database gone
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Asserting on delete also proves that the database existed before the restore.
        assertTrue(app.getDatabasePath("tm_emg_enc.db").delete());

        app.startService(new Intent(app, RestoreService.class));
        // Choosing item 1 in the Wi-Fi dialog stored 1 under wifi_pref, and after the clear only
        // the restore can bring that value back, so it signals that the preferences were restored.
        Background.waitUntil("the restored preferences", () -> PrefManager.getIntPref(app, R.string.wifi_pref, 0) == 1, 30000);
        assertTrue(PrefManager.getBooleanPref(app, R.string.signin_is_activated_key, false));
        // Opened read-only so the check cannot change the restored file; a non-empty settings
        // table shows the database came back with its content and not as a new empty one.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("tm_emg_enc.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM settings", null)) {
            assertTrue(c.moveToFirst() && c.getInt(0) > 0);
        } finally {
            db.close();
        }
    }

    /**
     * Returns the text of check_backup.txt, or null while the drive has no such file; checked
     * exceptions are rethrown unchecked so the method can be used inside wait conditions.
     */
    private String checkFile() {
        try {
            byte[] b = drive.files().get("check_backup.txt");
            return b == null ? null : new String(b);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Scheduled: a daily backup chosen on the screen is run by WorkManager (BackupWorker),
     * and the backup job (BackupJob) runs it again, replacing the files on Drive.
     */
    @Test
    public void scheduledBackupsRunInTheBackground() throws Exception {
        signInToGoogle();
        Activity screen = Screens.start(new Intent(app, BackupAndRestoreActivityBase.class));
        screen.findViewById(R.id.wifi).performClick();
        choose(1); // Wi-Fi or mobile data
        screen.findViewById(R.id.daily).performClick();
        choose(1); // daily

        // Choosing daily enqueues unique periodic work under this name; it must exist once and
        // carry BackupWorker's class name, which WorkManager adds as a tag to each request.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("BACKUP_WORKER_NAME").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(BackupWorker.class.getName()));
        // WorkManager runs the enqueued worker when its day comes (Robolectric runs no periodic work)
        WorkerParameters params = new WorkerParameters(work.get(0).getId(), Data.EMPTY, work.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(), null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The parameters reuse the enqueued work's id and tags; the default factory builds
        // BackupWorker from its class name, and startWork().get() blocks until the worker reports
        // its result.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, BackupWorker.class.getName(), params);
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        // The local archive written to the data folder; the wait needs it gone as well as the
        // marker on the drive and the size on screen, so every step of the worker's backup has
        // happened.
        File zip = new File(app.getApplicationInfo().dataDir, "db_zip.zip");
        Background.waitUntil("the worker's backup on Drive", () -> checkFile() != null
                && ((TextView) screen.findViewById(R.id.size)).getText().toString().contains("KB") && !zip.exists(), 30000);
        // Holds the marker's text after the first backup; the job's backup is recognised by the
        // marker no longer matching this text.
        String first = checkFile();

        // Schedules the backup job separately, beside the periodic work.
        BackupJob.scheduleJob(app, 0);
        Background.waitUntil("the job's backup on Drive", () -> !first.equals(checkFile()), 30000);
        // Two files means exactly db_zip.zip and check_backup.txt, so the second backup overwrote
        // both instead of adding copies.
        assertEquals(2, drive.files().size()); // replaced, not added
        // Running the worker by hand leaves the periodic work waiting for its next run.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("BACKUP_WORKER_NAME").get().get(0).getState());
    }

    /** Error path: with no network the screen shows the connection error and no backup date is kept. */
    @Test
    public void backupWithoutNetworkShowsTheErrorAndKeepsNoDate() throws Exception {
        signInToGoogle();
        // Set before the screen opens, so the very first backup attempt meets the offline drive.
        drive.setOffline(true);
        Activity screen = Screens.start(new Intent(app, BackupAndRestoreActivityBase.class));
        screen.findViewById(R.id.backup_button).performClick();
        Background.waitUntil("the connection error", () -> screen.findViewById(R.id.internetConnectionError).isShown(), 20000);
        assertTrue(screen.findViewById(R.id.backup_button).isShown());
        // -1 is the default passed to getLongPref, so getting it back means no last-backup time
        // was stored.
        assertEquals(-1L, PrefManager.getLongPref(app, R.string.google_drive_last_pref, -1L));
    }

    /** Rule: a restored backup cannot write outside the app's folders (entries like "../x" are skipped). */
    @Test
    public void restoreSkipsEntriesThatLeaveTheAppFolder() throws Exception {
        signInToGoogle();
        // The archive holds one entry whose name climbs two folders up and one plain entry that
        // belongs in the parts folder.
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("../../escaped.txt"));
            out.write("outside".getBytes());
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write("inside".getBytes());
        }
        drive.put("attachment_zip.zip", zip.toByteArray());
        // The marker's fileSizeToSet is the archive's length; zip.size() is read after the try
        // block has closed the ZipOutputStream, so the count includes the archive's central
        // directory.
        drive.put("check_backup.txt", ("null,fileSizeToSet=" + zip.size() + ",lastBackupDate=1").getBytes());

        app.startService(new Intent(app, RestoreService.class));
        File dataDir = new File(app.getApplicationInfo().dataDir);
        // The plain entry appearing under app_parts shows that the restore went through the
        // archive.
        Background.waitUntil("the restored part", () -> new File(dataDir, "app_parts/photo.jpg").exists(), 20000);
        // From app_parts, two steps up lands in the data folder's parent; the data folder itself
        // is checked as well, so neither place may hold the escaped file.
        assertTrue(!new File(dataDir.getParentFile(), "escaped.txt").exists() && !new File(dataDir, "escaped.txt").exists());
    }
}
