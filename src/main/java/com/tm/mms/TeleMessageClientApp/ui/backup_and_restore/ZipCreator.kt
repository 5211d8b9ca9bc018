/*
 * Backs up the app's databases, two serialized preference snapshots and, optionally, the app_parts
 * attachments into zip archives, and restores them by unzipping entries to fixed locations.
 * getListFilesAndStartZip drives the backup. It snapshots preferences through
 * saveSharedPreferencesToFile, zips the database list with zipFileAtPath and, if the include-media
 * preference is set, zips the attachments too. It then writes a check file and passes every file
 * to the listener. unzip routes known database names to the database directory and everything else
 * under app_parts, and loadSharedPreferencesFromFile reads a saved map back into preferences.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import android.content.Context
import android.preference.PreferenceManager
import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.pref.PrefManager
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.ArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class ZipCreator(val context: Context) {
    val TAG = "ZipCreator"

    /**
     * Writes every file in fileList as a flat entry of a new zip at toLocation, replacing any
     * existing file there, and returns a File for that path; any exception yields null instead.
     */
    fun zipFileAtPath(
        fileList: ArrayList<File>,
        zipCreatedListener: ZipCreatedListener,
        toLocation: String
    ): File? {
        Log.d(TAG, "zipFileAtPath")
        try {
            val fileOutputStream = FileOutputStream(toLocation)
            val out = ZipOutputStream(BufferedOutputStream(fileOutputStream))
            zipFileList(out, fileList)
            // Closing the zip stream writes the archive's central directory, so the file at
            // toLocation is only a complete zip after this call.
            out.close()
            return File(toLocation)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return null
    }

    @Throws(IOException::class)
    private fun zipFileList(out: ZipOutputStream, fileList: ArrayList<File>) {
        Log.d(TAG, "zipFileList")
        val buffer = 2048
        for (file in fileList) {
            try {
                val sourceFilePath = file.path
                val fileName: String =
                    sourceFilePath.substring(sourceFilePath.lastIndexOf("/") + 1)
                val origin = BufferedInputStream(FileInputStream(sourceFilePath), buffer)
                val entry = ZipEntry(fileName)
                // Keeps the source file's modification time on the entry.
                entry.time = file.lastModified()
                out.putNextEntry(entry)
                origin.use { it.copyTo(out, buffer) }
                origin.close()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Extracts every entry of zipFile to a destination chosen by the entry name. The four known
     * database names go to the app's database path. Any other name goes under app_parts, so
     * defaultSharedPref.xml lands in dataDir/app_parts/defaultSharedPref.xml.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: File, targetDirectory: String) {
        Log.d(TAG, "unzip")
        val zis = ZipInputStream(
            BufferedInputStream(
                FileInputStream
                    (zipFile)
            )
        )
        try {
            var ze: ZipEntry? = null
            var count: Int

            // nextEntry positions the stream at the next entry's data and returns null after the
            // last one; ze holds the current entry for the loop body.
            while (zis.nextEntry.also { ze = it } != null) {
                Log.d(TAG, "unzip " + ze!!.name)

                val extractedFile = when (ze!!.name) {
                    "tm_msg_info.db"-> File(context.getDatabasePath("tm_msg_info.db").toString())
                    "tm_app_info.db" -> File(context.getDatabasePath("tm_app_info.db").toString())
                    "tm_emg_enc.db" -> File(context.getDatabasePath("tm_emg_enc.db").toString())
                    "dialer.db" -> File(context.getDatabasePath("dialer.db").toString())
                    else -> {
                        // Entry names may contain subdirectories or "..", so the resolved path is
                        // checked before anything is written.
                        val partFile = File(
                            context.applicationInfo.dataDir + "/app_parts/" + ze!!.name
                        )
                        if (!isInsideDirectory(
                                partFile,
                                File(context.applicationInfo.dataDir, "app_parts")
                            )
                        ) {
                            // For example, an entry named ../shared_prefs/x.xml resolves outside
                            // app_parts and is skipped without writing any bytes.
                            Log.d(TAG, "unzip skipping entry outside app_parts " + ze!!.name)
                            zis.closeEntry()
                            continue
                        }
                        partFile
                    }
                }
                // For a directory entry the directory itself is ensured; for a file entry only its
                // parent, e.g. app_parts for app_parts/img.jpg.
                val dirs = if (ze?.isDirectory == true) {
                    extractedFile
                } else {
                    extractedFile.parentFile
                }
                if (!dirs.exists()) {
                    if (!dirs.isDirectory && !dirs.mkdirs()) {
                        // A directory that cannot be created aborts the whole restore, and the
                        // finally block still deletes the archive.
                        throw FileNotFoundException("Failed to ensure directory: " +
                                dirs.absolutePath)
                    }
                }
                // The old database or attachment is deleted before the new bytes are written, so a
                // failure partway through an entry leaves a truncated file rather than the
                // previous one.
                if (extractedFile.exists()){
                    extractedFile.delete()
                }
                val file = File(extractedFile.absolutePath)
                if (ze!!.isDirectory){
                     continue
                }else{
                    val fout = FileOutputStream(file)
                    // Reads one byte per call until read returns -1, which marks the end of the
                    // current entry, not of the archive.
                    while (zis.read().also { count = it } != -1) {
                        fout.write(count)
                    }
                    zis.closeEntry()
                    fout.flush()
                    fout.close()
                }
            }
        } finally {
            Log.d(TAG, "unzip finally")
            zis.close()
            // The archive is deleted whether or not extraction succeeded, so it cannot be reused
            // after a failed restore.
            zipFile.delete()
        }
    }

    @Throws(IOException::class)
    private fun isInsideDirectory(file: File, dir: File): Boolean {
        // Canonical paths resolve ".", ".." and symbolic links, so a name like a/../../x is judged
        // by where it actually points.
        val base = dir.canonicalFile
        val target = file.canonicalFile
        // Appending the separator keeps a sibling such as app_parts_old from passing the prefix
        // test against app_parts; the base directory itself also counts as inside.
        return target == base || target.path.startsWith(base.path + File.separator)
    }

    fun getLastPathComponent(filePath: String): String {
        Log.d(TAG, "getLastPathComponent")
        // Splits on '/' and drops trailing empty pieces, so "a/b/" gives "b" and "/" gives an
        // empty string.
        val segments = Regex("/").split(filePath).dropLastWhile { it.isEmpty() }.toTypedArray()
        val lastPathComponent = if (segments.isEmpty()) "" else segments[segments.size - 1]
        return lastPathComponent
    }

    /**
     * This getter and the three below only build paths in the database directory; the files may
     * not exist.
     */
    fun getTmEmgEncDb(): File {
        Log.d(TAG, "getTmEmgEncDb")
        return File(context.getDatabasePath("tm_emg_enc.db").toString())
    }

    fun getAppInfoDb(): File {
        Log.d(TAG, "getAppInfoDb")
        return File(context.getDatabasePath("tm_app_info.db").toString())
    }

    fun getTmMessageInfoDb(): File {
        Log.d(TAG, "getTmMessageInfoDb")
        return File(context.getDatabasePath("tm_msg_info.db").toString())
    }

    fun getDialerDb(): File {
        Log.d(TAG, "getDialerDb")
        return File(context.getDatabasePath("dialer.db").toString())
    }

    /**
     * Writes a fresh snapshot on every call and returns the path even when writing failed, so the
     * file may hold older content or none.
     */
    fun getSharedPreferenceFile(isDefault: Boolean): File {
        Log.d(TAG, "getSharedPreferenceFile")
        val destFile = if (isDefault) File(context.applicationInfo.dataDir, "defaultSharedPref.xml") else File(
            context.applicationInfo.dataDir, "sharedPref.xml")
        saveSharedPreferencesToFile(destFile, isDefault)
        return destFile
    }

    /**
     * Stores the whole preference map with Java object serialization, despite the .xml name.
     * Returns true only after writeObject succeeds, and the stream is flushed and closed in every
     * case once it is opened.
     */
    private fun saveSharedPreferencesToFile(dst: File, isDefault: Boolean): Boolean {
        Log.d(TAG, "saveSharedPreferencesToFile")
        val out: ObjectOutputStream
        try {
            out = ObjectOutputStream(FileOutputStream(dst))
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
            return false
        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        }
        try {
            val sharedPref =
                if (isDefault) PreferenceManager.getDefaultSharedPreferences(context)
                else context.getSharedPreferences(
                    context
                        .packageName,
                    Context.MODE_MULTI_PROCESS
                )
            val sharedPreferences = sharedPref.all
            out.writeObject(sharedPreferences)
            return true
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        } finally {
            try {
                out.flush()
                out.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
        return false
    }

    /**
     * Replaces all preferences in the chosen file with the saved map. clear() is queued before the
     * puts and commit applies both together, so keys missing from the snapshot are removed. Values
     * of other types, such as string sets, are dropped, and a stored object that is not a Map
     * makes the cast throw ClassCastException, which is not caught here.
     */
    fun loadSharedPreferencesFromFile(src: File, isDefault: Boolean): Boolean {
        Log.d(TAG, "loadSharedPreferencesFromFile")
        var res = false
        var `in`: ObjectInputStream? = null
        try {
            `in` = ObjectInputStream(FileInputStream(src))
            val sharedPref =
                if (isDefault) PreferenceManager.getDefaultSharedPreferences(context)
                else context.getSharedPreferences(
                    context
                    .packageName, Context
                    .MODE_MULTI_PROCESS
                )
            val prefEdit = sharedPref.edit()
            prefEdit.clear()
            val entries: Map<String, *> = `in`.readObject() as Map<String, *>
            for ((key, v) in entries) {
                if (v is Boolean) prefEdit.putBoolean(key, v) else if (v is Float) prefEdit.putFloat(
                    key,
                    v
                ) else if (v is Int) prefEdit.putInt(key, v) else if (v is Long) prefEdit.putLong(
                    key,
                    v
                ) else if (v is String) prefEdit.putString(key, v)
            }
            // commit writes synchronously, so the preferences are on disk when res becomes true.
            prefEdit.commit()
            res = true
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (ex: ClassNotFoundException) {
            ex.printStackTrace()
        } finally {
            try {
                `in`?.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
        return res
    }

    /**
     * Receives the created zips followed by the check file once the backup files are ready.
     */
    interface ZipCreatedListener {
        fun zipCreated(arrayListFile: ArrayList<File>)
    }

    /**
     * Runs synchronously on the caller's thread. The listener is called even when no zip could be
     * created, and then receives an empty list.
     */
    fun getListFilesAndStartZip(zipCreatedListener: ZipCreatedListener) {
        Log.d(TAG, "getListFilesAndStartZip")
        val appInfoDb = getAppInfoDb()
        val tmEmgEncDb = getTmEmgEncDb()
        val tmMessageInfoDb = getTmMessageInfoDb()
        val dialerDb = getDialerDb()
        val defaultSharedPreferenceFile = getSharedPreferenceFile(true)
        val sharedPreferenceFile = getSharedPreferenceFile(false)
        val zipFileList = ArrayList<File>()
        val mediaFileList = ArrayList<File>()
        val zipAndCheckFileList = ArrayList<File>()
        zipFileList.add(appInfoDb)
        zipFileList.add(tmEmgEncDb)
        zipFileList.add(tmMessageInfoDb)
        zipFileList.add(defaultSharedPreferenceFile)
        zipFileList.add(sharedPreferenceFile)
        // The dialer database is added only when it has content; a missing file reports length 0
        // and is skipped.
        if (dialerDb.length() > 0) {
            zipFileList.add(dialerDb)
        }
        val appPartsLocation = File(context.applicationInfo.dataDir, "app_parts")
        // listFiles returns null when app_parts is missing or unreadable, which leaves the media
        // list empty.
        val filesList = appPartsLocation.listFiles()
        if (filesList != null) {
            for (file in filesList) {
                mediaFileList.add(file)
            }
        }
        var zipFile: File? = null
        var mediaZipFile: File? = null
        zipFile =
            zipFileAtPath(
                zipFileList, zipCreatedListener,
                context.applicationInfo.dataDir + "/db_zip.zip"
            )
        // Sums the sizes of the zips actually created, e.g. 40000 + 120000 gives 160000; the check
        // file is not counted.
        var totalLength: Long = 0
        val includeMediaEnabled = PrefManager.getBooleanPref(
            context, R.string.include_media_pref,
            false
        )
        if (includeMediaEnabled) {
            mediaZipFile = zipFileAtPath(
                mediaFileList, zipCreatedListener,
                context.applicationInfo.dataDir + "/attachment_zip.zip"
            )
        }
        if (zipFile != null) {
            totalLength += zipFile.length();
            zipAndCheckFileList.add(zipFile)
        }
        if (mediaZipFile != null) {
            totalLength += mediaZipFile.length();
            zipAndCheckFileList.add(mediaZipFile)
        }
        if (zipAndCheckFileList.size > 0) {
            val checkBackupFile = File(context.filesDir, "check_backup.txt")
            val date = System.currentTimeMillis()
            // Produces username,fileSizeToSet=N,lastBackupDate=millis, using the keys declared in
            // ZipCreatorKt.
            val payload: String =
                TMCredentialsStore.getInstance().userName(context) + "," +
                        FILE_SIZE_TO_SET + "=" + totalLength + "," +
                        LAST_BACKUP_DATA + "=" + date
            checkBackupFile.writeText(payload)
            zipAndCheckFileList.add(checkBackupFile)
        }
        zipCreatedListener.zipCreated(zipAndCheckFileList)
    }
}
