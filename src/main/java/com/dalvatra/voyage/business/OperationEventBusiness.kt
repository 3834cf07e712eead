/*
 * Collects operation events and forwards each one to registered listeners on the main thread.
 * Events flagged for upload are batched in a persistent key-value cache under
 * "dataCollectionList". reportEvent is the entry point: uploadData appends a record, then either
 * stores the list or sends it through uploadInternal. uploadInternal clears the cache before
 * posting, and UploadEventCallback puts the batch back on failure. A 90-second RxJava timer,
 * started by the first upload, flushes whatever is cached; logout flushes once more and stops it.
 */
package com.dalvatra.voyage.business

import app.sdk.core.event.OperationEvent
import app.sdk.core.util.KeyValueCache
import com.blankj.utilcode.util.ThreadUtils
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.response.BaseResponse
import com.dalvatra.voyage.model.DataCollectionRequestRes
import com.dalvatra.voyage.model.DataCollectionsRequestBodyRes
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.WebUrl
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

object OperationEventBusiness {

    private const val TAG = "OperationEventBusiness"

    private const val CODE = "code"
    private const val REASON = "reason"
    private const val EXTRA1 = "extra1"
    private const val EXTRA2 = "exStr2"
    private const val CACHE_MODE = "cache_mode"

    interface OperationEventListener {
        fun onEvent(event: OperationEvent, arguments: Map<String, Any?>?)
    }

    /**
     * Read and changed only inside main-handler posts, so this plain ArrayList is touched from one
     * thread. Posts run in order, so a register posted before a dispatch is seen by that dispatch.
     */
    private val listeners: MutableList<OperationEventListener> = ArrayList()
    /**
     * Non-null while the periodic flush timer runs; it is reset to null on error, completion or
     * logout, so the next upload starts a new timer.
     */
    private var subscription: Subscription? = null

    private fun dispatchEvent(event: OperationEvent, arguments: Map<String, Any?>?) {
        ThreadUtils.getMainHandler().post {
            listeners.forEach {
                it.onEvent(event, arguments)
            }
        }
    }

    fun registerEventListener(listener: OperationEventListener) {
        ThreadUtils.getMainHandler().post {
            if (!listeners.contains(listener)) {
                ILogger.getLogger(TAG).debug("register event listener: $listener")
                listeners.add(listener)
            }
        }
    }

    fun unregisterEventListener(listener: OperationEventListener) {
        ThreadUtils.getMainHandler().post {
            ILogger.getLogger(TAG).warn("unregister event listener: $listener")
            listeners.remove(listener)
        }
    }

    class UploadEventCallback(private val list: MutableList<DataCollectionRequestRes>) :
        BaseResponse<String>() {

        override fun onSuccess(data: String) {
            ILogger.getLogger(BaseResponse.TAG).debug("uploadData onSuccess")
        }

        override fun onFailed(error: ErrorModel?, throwable: Throwable?) {
            // Writes the failed batch back under the cache key, ahead of the events cached since
            // it was sent, so the next timed check or logout resends it.
            KeyValueCache.put(KeyValueCache.storage(), "dataCollectionList", list + requireCachedEvent())
        }
    }

    private const val UPLOAD_DATA_COUNT = 10

    //检测时间间隔
    private const val CHECK_TIME_INTERVAL = 90L


    /**
     * Returns a fresh empty list when nothing is cached, so callers can always append to the
     * result.
     */
    private fun requireCachedEvent() = KeyValueCache.get<MutableList<DataCollectionRequestRes>>(
        KeyValueCache.storage(),
        "dataCollectionList"
    ) ?: mutableListOf()

    /**
     * Builds the map that uploadData expects: code must be an Int and cache_mode a Boolean,
     * because both are cast without checks. The default cacheMode of true defers sending until the
     * batch reaches the count.
     */
    fun uploadArgument(
        code: Int,
        reason: String?,
        cacheMode: Boolean = true,
        extra1: String? = null,
        extra2: String? = null
    ): Map<String, Any?> {
        return mutableMapOf<String, Any?>().apply {
            put(CODE, code)
            put(REASON, reason)
            put(CACHE_MODE, cacheMode)
            put(EXTRA1, extra1)
            put(EXTRA2, extra2)
        }
    }

    fun reportEvent(event: OperationEvent, arguments: Map<String, Any?>? = null) {
        ILogger.getLogger(TAG).info("receive operation event: $event, has argument: ${!arguments.isNullOrEmpty()}")
        // Uploading happens before dispatch and needs non-null arguments shaped by uploadArgument;
        // listeners receive the same map either way.
        if (event.needUpload()) {
            uploadData(event, arguments!!)
        }
        dispatchEvent(event, arguments)
    }

    private fun timeCheck() {
        // The first tick comes after 90 s and then every 90 s, delivered on the main thread, where
        // each tick flushes the cache.
        subscription = Observable.interval(
            CHECK_TIME_INTERVAL,
            CHECK_TIME_INTERVAL,
            TimeUnit.SECONDS
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                ILogger.getLogger(TAG).debug("time check for upload events")
                checkCachedEvents()
            }, {
                ILogger.getLogger(TAG).warn("time check for upload events error", it)
                subscription = null
            }, {
                ILogger.getLogger(TAG).info("time check for upload events complete")
                subscription = null
            })
    }

    private fun uploadData(event: OperationEvent, arguments: Map<String, Any?>) {
        if (subscription == null) {
            timeCheck()
        }
        val cachedEventList = requireCachedEvent()

        cachedEventList.add(
            DataCollectionRequestRes(
                code = arguments[CODE] as Int,
                behaviorKey = event.id(),
                msg = arguments[REASON] as String?,
                time = System.currentTimeMillis()
            ).apply {
                exStr1 = arguments[EXTRA1]?.toString()
                exStr2 = arguments[EXTRA2]?.toString()
            }
        )
        // Example: with 8 records cached, the new one makes 9, which is under 10, so it is only
        // stored when cache mode is on. The next record makes 10 and the whole list is sent. With
        // cache mode off, even a single record is sent at once.
        if (cachedEventList.size < UPLOAD_DATA_COUNT && arguments[CACHE_MODE] as Boolean) {
            ILogger.getLogger(TAG).warn("upload in cache mode and cache size is less than 10,cache this upload")
            KeyValueCache.put(KeyValueCache.storage(), "dataCollectionList", cachedEventList)
            return
        }
        uploadInternal(cachedEventList)
    }

    private fun uploadInternal(modelList: MutableList<DataCollectionRequestRes>) {
        if (modelList.isEmpty()) {
            ILogger.getLogger(TAG).warn("no cached event")
            return
        }
        ILogger.getLogger(TAG).info("upload event")

        val params = DataCollectionsRequestBodyRes()
        params.data = modelList
        // The cache is cleared before the request, so events reported meanwhile start a new list.
        // The in-flight list comes back only through the failure callback.
        KeyValueCache.storage().remove("dataCollectionList")

        HttpHolder.instance.httpApi().requestWithBody(
            WebUrl.POST_DATA,
            params,
            UploadEventCallback(modelList)
        )
    }

    fun checkCachedEvents() {
        //检测是不是有待上传的数据,有的话,触发一次上传
        uploadInternal(requireCachedEvent())
    }

    fun logout() {
        //退出的时候,如果有待上传数据,那么尝试上传出去
        checkCachedEvents()
        // Flushes first so the last batch goes out, then stops the timer; a later upload starts it
        // again.
        subscription?.unsubscribe()
        subscription = null
    }
}
