/*
 * Tracks the download of one app-data file from Drive, posting progress while it runs and
 * recording the file once it is complete. The constructor takes Ref holders, so the index, file
 * list, stream, running length and zip list are shared with the creating code, which sees every
 * update made here.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.google.api.client.googleapis.media.MediaHttpDownloader
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener
import com.google.api.services.drive.model.FileList
import com.tm.logger.Log

import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.internal.Ref

import org.greenrobot.eventbus.EventBus

/**
 * handle progress of downloading app data files.
 */
class GetAppDataFilesProgressListener(
    private val indexFile: Ref.IntRef,
    private val files: Ref.ObjectRef<FileList>,
    private val fileOutputStream: Ref.ObjectRef<FileOutputStream>,
    private val fileLength: Ref.LongRef,
    private val newFile: File,
    private val zipListFiles: Ref.ObjectRef<ArrayList<File>>
) :
    MediaHttpDownloaderProgressListener {
    override fun progressChanged(downloader: MediaHttpDownloader?) {
        Log.d(
            "GoogleApi ",
            "progress state = " + downloader?.downloadState + "  progresss = " + (downloader?.progress)
        )

        // The total shown to listeners is the number of entries in the shared FileList.
        if (downloader?.progress!! < 1)
            EventBus.getDefault()
                .post(
                    UpdateProgressEvent(
                        downloader.progress,
                        0, indexFile.element,
                        (files.element).files.size
                    )
                )
        // At completion the stream is flushed and closed before newFile.length() is read, so the
        // added length counts every written byte. For example, a running total of 500 plus a
        // 200-byte file becomes 700.
        if (downloader?.progress!! == 1.0) {
            fileOutputStream.element.flush()
            fileOutputStream.element.close()
            fileLength.element += newFile.length()
            zipListFiles.element.add(newFile)
        }
    }
}
