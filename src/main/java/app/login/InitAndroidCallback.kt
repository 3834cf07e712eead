/*
 * Moves the init chain on after INIT_ANDROID. A success code requests SECURITY_ACTIVATE; any other
 * code ends initialization through onInitFailed with the raw response.
 */
package app.login

import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.IResponse
import app.sdk.core.util.KeyValueCache

internal class InitAndroidCallback(private val callback: IJsonCallback) : IResponse<Boolean>() {

    override fun onResponse(code: Int, message: String, result: Response<Boolean>?) {
        if (KeyValueCache.isSuccess(code)) {
            SdkInitializer.requestSecurityActivate(callback)
        } else SdkInitializer.onInitFailed(code, message, result, callback)
    }

}
