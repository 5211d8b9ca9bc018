/*
 * Turns upload progress for one file being created on Drive into UpdateProgressEvent posts on the
 * default EventBus, tagged with that file's index and the list size.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.google.api.client.googleapis.media.MediaHttpUploader
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener
import com.tm.logger.Log

import org.greenrobot.eventbus.EventBus

/**
 *  Handle progress of creating files on Drive
 */
class CreateFileProgressListener(
    private val indexFile: Int,
    private val arrayListSize: Int, private val fileLength: Long
) :
    MediaHttpUploaderProgressListener {
    override fun progressChanged(uploader: MediaHttpUploader?) {
        // Below 1 the fraction goes out with length 0; otherwise it sends -1.0 with the file
        // length, e.g. 0.4 gives (0.4, 0) and 1.0 gives (-1.0, fileLength).
        if (uploader?.progress!! < 1)
            EventBus.getDefault()
                .post(UpdateProgressEvent(uploader.progress, 0, indexFile, arrayListSize))
        else
            EventBus.getDefault()
                .post(UpdateProgressEvent(-1.0, fileLength, indexFile, arrayListSize))
        Log.d("GoogleApi","uploader state = " + (uploader?.uploadState) + "   uploader progresss = " + uploader?.progress)
    }
}
