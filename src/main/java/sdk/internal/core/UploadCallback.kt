/*
 * The outcome of a log upload; it is only logged. Called on OkHttp's threads, or on the caller's
 * thread when there was nothing to upload.
 */
package sdk.internal.core

import com.dalvatra.lib.log.ILogger

class UploadCallback {

    private val logger = ILogger.getLogger("JMLogdv")

    fun onSuccess(taskId: Long, fileCount: Int) {
        logger.info("log task $taskId: uploaded $fileCount file(s)")
    }

    fun onFailed(taskId: Long, message: String, throwable: Throwable? = null) {
        logger.warn("log task $taskId: upload failed: $message", throwable)
    }
}
