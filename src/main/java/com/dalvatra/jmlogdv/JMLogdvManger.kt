/*
 * Uploads the SDK's log files to the log server. upload flushes the logger, then posts every
 * non-empty file of the folder as one multipart/form-data request (one "file" part per file) to
 * <log.server>logdv/client/log/upload through the log client, whose interceptor adds the task id.
 * The server answers {"code":0,...} on success.
 */
package com.dalvatra.jmlogdv

import com.blankj.utilcode.util.Utils
import com.dalvatra.jmlogdv.net.HeaderInterceptor
import com.dalvatra.jmlogdv.okhttp.OkHttpUtil
import com.dalvatra.lib.log.ILogger
import com.dalvatra.voyage.utils.PropertiesUtils

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import org.json.JSONException
import org.json.JSONObject
import sdk.internal.core.UploadCallback

class JMLogdvManger private constructor() {

    companion object {
        private val instance = JMLogdvManger()

        @JvmStatic
        fun getInstance(): JMLogdvManger = instance
    }

    /**
     * @param path the folder of the log files; "" means the SDK's own log folder, filesDir/log4j/
     */
    fun upload(path: String, callback: UploadCallback) {
        val taskId = HeaderInterceptor.get().taskId
        ILogger.forceFlushToFile()
        val folder = if (path.isEmpty()) File(Utils.getApp().filesDir, "log4j") else File(path)
        val files = folder.listFiles()?.filter { it.isFile && it.length() > 0 }?.sortedBy { it.name }.orEmpty()
        if (files.isEmpty()) {
            callback.onFailed(taskId, "no log files in $folder")
            return
        }
        val request = try {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            files.forEach { body.addFormDataPart("file", it.name, snapshotOf(it)) }
            Request.Builder().url(uploadUrl()).post(body.build()).build()
        } catch (e: Exception) {
            callback.onFailed(taskId, "cannot build the upload request", e)
            return
        }
        OkHttpUtil.okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onFailed(taskId, "request failed", e)
            }

            override fun onResponse(call: Call, response: Response) {
                val reply = try {
                    response.use { if (it.isSuccessful) it.body?.string().orEmpty() else "HTTP ${it.code}" }
                } catch (e: IOException) {
                    callback.onFailed(taskId, "reply not read", e)
                    return
                }
                val code = try {
                    JSONObject(reply).optInt("code", -1)
                } catch (e: JSONException) {
                    -1
                }
                if (code == 0) callback.onSuccess(taskId, files.size) else callback.onFailed(taskId, reply)
            }
        })
    }

    private fun uploadUrl(): String {
        val server = PropertiesUtils.requireInstance("boom-config.properties").getProperty("log.server")
        requireNotNull(server) { "log.server is missing from boom-config.properties" }
        return server.trimEnd('/') + "/logdv/client/log/upload"
    }

    /**
     * The file as long as it is now: log lines appended while the request is sent are left for
     * the next upload, so the declared length always holds.
     */
    private fun snapshotOf(file: File): RequestBody {
        val length = file.length()
        return object : RequestBody() {
            override fun contentType() = "text/plain".toMediaType()

            override fun contentLength() = length

            override fun writeTo(sink: BufferedSink) {
                file.source().use { sink.write(it, length) }
            }
        }
    }
}
