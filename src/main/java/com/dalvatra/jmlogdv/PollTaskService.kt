/*
 * Polls a remote endpoint for a pending log task and reschedules itself every ten minutes.
 * onHandleWork posts the shared runnable to a Handler, and task() enqueues an OkHttp GET whose
 * result reaches the callBack lambda as a Long. A non-zero id is stored on the shared
 * HeaderInterceptor before JMLogdvManger is asked to upload. Every delivered result then schedules
 * the same runnable again.
 */
package com.dalvatra.jmlogdv

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.dalvatra.jmlogdv.net.HeaderInterceptor
import com.dalvatra.jmlogdv.okhttp.OkHttpUtil
import okhttp3.Request
import sdk.internal.core.PollTaskUrl
import sdk.internal.core.TaskResponseCallback
import sdk.internal.core.UploadCallback
import sdk.internal.core.http.ResponseHandler
import sdk.internal.core.work.WorkService

class PollTaskService : WorkService() {

    private var pollTaskUrlImpl = PollTaskUrl()
    /**
     * Bound to the looper of the thread that constructs the service; if that thread has no looper,
     * myLooper() returns null and the !! throws.
     */
    private val localHandler = Handler(Looper.myLooper()!!)
    /**
     * 1000 ms × 60 × 10 = 600000 ms, so polls are ten minutes apart.
     */
    private val intervalTime = 1000L * 60L * 10L

    /** Set by the first delivered work, which starts the one chain of polls. */
    private var polling = false

    private val task = Runnable {
        task()
    }

    private fun task() {
        // Ask the server for a pending log task; a non-zero task id triggers an upload, then poll again later
        val callBack: (Long?) -> Unit = { value ->
            if (null != value && value != 0L) {
                // Set before upload is called, so the shared interceptor already holds the id when
                // the upload starts.
                HeaderInterceptor.get().taskId = value
                JMLogdvManger.getInstance()
                    .upload(
                        "",
                        callback = UploadCallback()
                    )
            }

            localHandler.postDelayed(task, intervalTime)
        }
        // The next poll is queued only inside callBack, so its timing starts when a result is
        // delivered, not when the request is sent.
        val responseCallback = TaskResponseCallback(callBack)
        try {
            val builder = Request.Builder()
                .url(pollTaskUrlImpl.url)
                .get()
            OkHttpUtil.okHttpClient.newCall(builder.build()).enqueue(ResponseHandler(responseCallback))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onHandleWork(intent: Intent) {
        // Only the first call posts an immediate run, which starts the chain of delayed polls.
        if (polling) return
        polling = true
        localHandler.post(task)
    }

}
