/*
 * The server's SDK config: the third-party login settings; a missing one means that login is off.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.api.model.IModel

data class SystemConfigRes(
    var googleConfig: GoogleConfig? = null,
    var facebookConfig: FacebookConfig? = null,
    var lineConfig: LineConfig? = null
) : IModel {

    data class GoogleConfig(var clientId: String = "") : IModel

    data class FacebookConfig(var clientId: String = "", var clientToken: String = "") : IModel

    data class LineConfig(var channelId: String = "") : IModel
}
