/*
 * Moves the init chain on after SECURITY_ACTIVATE by requesting INIT_CONFIG, whatever the response
 * code or result.
 */
package app.login

import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.IResponse

internal class ActivateCallback(private val callback: IJsonCallback) : IResponse<Boolean>() {

    override fun onResponse(code: Int, message: String, result: Response<Boolean>?) {
        SdkInitializer.requestInitConfig(callback)
    }

}
