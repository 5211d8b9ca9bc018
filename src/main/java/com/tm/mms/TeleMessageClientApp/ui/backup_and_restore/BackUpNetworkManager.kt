/*
 * Sends one blocking upload request to Google Drive for a fixed file in the public Downloads
 * directory. start builds a new client through initRetrofit on each call, then either opens a
 * resumable session (POST with a JSON name body) or continues one (PUT with the file body and the
 * given upload id). The flag isContinueUploadRequest is shared by start and the header
 * interceptor. Once a non-null upload id sets it, later calls on the same instance also take the
 * PUT path and send no Authorization or upload content-type header.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import android.content.Context
import android.os.Environment
import android.webkit.MimeTypeMap

import com.google.gson.GsonBuilder
import com.tm.logger.Log

import java.io.File

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BackUpNetworkManager(var context: Context, var token : String?) {

    /**
     * Retrofit requires a base URL that ends in "/", and the relative paths in BackupApi are
     * appended to it.
     */
    var mBaseUrl : String = "https://www.googleapis.com/"
    val TAG = "BackUpNetworkManager"

    var isContinueUploadRequest : Boolean = false
    lateinit var retrofit: Retrofit
    lateinit var backupApi: BackupApi


    /**
     * call.execute() blocks the calling thread, so this must run off the main thread. An HTTP
     * error status comes back in the Response, while I/O failures throw.
     */
    fun start(uploadId : String?): Response<Void> {
        Log.d(TAG,"start")
        if (uploadId != null) isContinueUploadRequest = true

        val file = createTestFile()

        initRetrofit(file)

        val call : Call<Void> = if (!isContinueUploadRequest)
                                    backupApi.uploadNewFile("resumable", "{ \"name\" : \""+file.name+"\" }")
                                else backupApi.continueUploadNewFile("resumable", uploadId!!,file)

        val response : Response<Void> = call.execute()

        return response
    }

    private fun initRetrofit(file: File) {
        Log.d(TAG,"initRetrofit")
        val gson = GsonBuilder().setLenient().create()

        val okHttpClient = OkHttpClient.Builder().apply {
            // The interceptor reads the flag when each request is sent, not when the client is
            // built. Content-Length is always the file's size, even on the metadata POST.
            addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                if (!isContinueUploadRequest) {
                    builder.addHeader("Authorization", "Bearer $token")
                    builder.addHeader("X-Upload-Content-Type", getMimeType(file.path))
                }
                builder.addHeader("Content-Type", "application/json; charset=UTF-8")
                builder.addHeader("Content-Length", file.length().toString())

                chain.proceed(builder.build())
            }
        }.build()

        retrofit = Retrofit.Builder().apply {
            baseUrl(mBaseUrl)
            addConverterFactory(GsonConverterFactory.create(gson))
            client(okHttpClient)
        }.build()

        backupApi = retrofit.create(BackupApi::class.java)
    }

    fun createTestFile() : File {
        Log.d(TAG, "createTestFile")
        return File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "test_file_3mb.pdf"
            )
    }

    /**
     * For example, ".../test_file_3mb.pdf" yields extension "pdf" and then "application/pdf". An
     * unknown extension gives null.
     */
    fun getMimeType(filePath: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(filePath)
        val retVal = if (extension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        } else null
        Log.d(TAG, "getMimeType = $retVal ")
        return retVal
    }
}
