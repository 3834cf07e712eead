/*
 * The OkHttp callback of the log task poll: hands the body of a successful reply, or the failure,
 * on to the TaskResponseCallback. Runs on OkHttp's threads.
 */
package sdk.internal.core.http

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import sdk.internal.core.TaskResponseCallback

class ResponseHandler(private val callback: TaskResponseCallback) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback.onFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val body = try {
            response.use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code} from ${call.request().url}")
                it.body?.string().orEmpty()
            }
        } catch (e: IOException) {
            callback.onFailure(e)
            return
        }
        callback.onResponse(body)
    }
}
