/*
 * Last step of the init chain. A success code stores the returned system config in IRuntimeConfig
 * and marks the SDK initialized; any other code resets the status through onInitFailed.
 */
package app.login

import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.voyage.model.SystemConfigRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.utils.IRuntimeConfig
import app.sdk.core.util.KeyValueCache

internal class InitConfigCallback(private val callback: IJsonCallback) : IResponse<SystemConfigRes>() {

    override fun onResponse(code: Int, message: String, result: Response<SystemConfigRes>?) {
        if (KeyValueCache.isSuccess(code)) {
            // Both the response and its result are assumed non-null on a success code.
            IRuntimeConfig.require().systemConfig = result!!.result!!
            SdkInitializer.markSdkInitialized(callback)
        } else SdkInitializer.onInitFailed(code, message, result, callback)
    }

}
