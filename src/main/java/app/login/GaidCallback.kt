/*
 * Handles the advertising id fetch. An id that isOaidValid accepts is stored in
 * IRuntimeConfig, and a failed fetch is reported as AAID_FAILED. Both paths go on to INIT_ANDROID,
 * so a missing id never stops initialization.
 */
package app.login

import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.gaid.GaidCode
import com.dalvatra.voyage.business.OperationEventBusiness
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.dalvatra.voyage.utils.ParamsUtils
import app.sdk.core.event.OperationEvent

internal class GaidCallback(private val callback: IJsonCallback) : IJsonCallback {

    override fun onCallback(code: Int, message: String, data: String?) {
        if (code == GaidCode.SUCCESS.code()) {
            if (ParamsUtils.isOaidValid(data!!)) {
               IRuntimeConfig.require().aaid = data
            }
        } else {
            OperationEventBusiness.reportEvent(
                OperationEvent.AAID_FAILED,
                OperationEventBusiness.uploadArgument(code, message, false)
            )
        }
        // Runs on both branches, so when the new id is rejected or the fetch failed, the id
        // already stored is saved.
        ParamsUtils.saveID(IRuntimeConfig.require().aaid)
        HttpHolder.instance.headerInterceptor.setBaseHeadersAfterAgreePolicy()
        SdkInitializer.requestInitAndroid(callback)
    }

}
