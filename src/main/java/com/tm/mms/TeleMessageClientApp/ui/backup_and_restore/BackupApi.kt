/*
 * Retrofit interface for two calls on the same relative path: a POST that opens a resumable upload
 * session with a metadata body, and a PUT that sends the file under an upload_id.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import java.io.File

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface BackupApi {
    @POST("upload/drive/v3/files")
    fun uploadNewFile(@Query("uploadType") uploadType: String,
                      @Body file: String): Call<Void>

    @PUT("upload/drive/v3/files")
    fun continueUploadNewFile(@Query("uploadType") uploadType: String,
                              @Query("upload_id") upload_id: String,
                              @Body file: File): Call<Void>
}
