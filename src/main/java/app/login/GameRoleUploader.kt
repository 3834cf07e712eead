/*
 * Uploads the game's role to the server, as a new role or an update.
 */
package app.login

import app.sdk.core.util.deliver
import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.voyage.enums.UploadRoleType
import com.dalvatra.voyage.model.request.GameRoleInfoParam
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.net.WebUrl

object GameRoleUploader {

    /**
     * Sends each field of param as a request parameter and hands the reply to deliver unchanged,
     * which shapes it for the callback. A null reply reaches the IResultCallback as null.
     */
    fun upload(param: GameRoleInfoParam, type: UploadRoleType, callback: IResultCallback<Boolean>) {
        val params = RequestParams()
        // The upload kind is sent as its numeric type, written as text.
        params["type"] = type.type.toString()
        params["serverId"] = param.serverId
        params["serverName"] = param.serverName
        params["roleId"] = param.roleId
        params["roleName"] = param.roleName
        params["roleLv"] = param.roleLv
        params["roleBalance"] = param.roleBalance
        params["rolePower"] = param.rolePower
        params["vipLv"] = param.vipLv
        params["guildName"] = param.guildName
        params["chapter"] = param.chapter
        // extInfo is serialised to one JSON string with Gson, unlike the other fields, which are
        // passed as they are.
        params["extInfo"] = GsonUtils.toJson(param.extInfo)
        HttpHolder.instance.httpApi().request(WebUrl.UPDATE_ROLE_INFO, params, object : IResponse<Boolean>() {
            override fun onResponse(code: Int, message: String, result: Response<Boolean>?) {
                deliver(callback, code, message, result)
            }
        })
    }
}
