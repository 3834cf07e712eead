/*
 * Turns the log server's task reply into a task id and hands it to the given lambda on the main
 * thread. The reply is {"code":0,"message":"success","result":{"taskId":123}}, where taskId 0
 * means no task; a failed request, a non-zero code or an unreadable reply gives null.
 */
package sdk.internal.core

import android.os.Handler
import android.os.Looper
import com.dalvatra.lib.log.ILogger

import org.json.JSONException
import org.json.JSONObject

class TaskResponseCallback(private val callBack: (Long?) -> Unit) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val logger = ILogger.getLogger("JMLogdv")

    fun onResponse(body: String) {
        val taskId = try {
            val json = JSONObject(body)
            if (json.optInt("code", -1) == 0) {
                json.getJSONObject("result").getLong("taskId")
            } else {
                logger.warn("log task poll answered ${json.optInt("code", -1)}: ${json.optString("message")}")
                null
            }
        } catch (e: JSONException) {
            logger.warn("log task reply is not readable: $body", e)
            null
        }
        mainHandler.post { callBack(taskId) }
    }

    fun onFailure(throwable: Throwable) {
        logger.warn("log task poll failed", throwable)
        mainHandler.post { callBack(null) }
    }
}
