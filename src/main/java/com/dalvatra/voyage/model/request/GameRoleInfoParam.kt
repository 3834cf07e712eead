/*
 * A game role as uploaded to the server, with any extra fields the game adds.
 */
package com.dalvatra.voyage.model.request

import com.dalvatra.lib.api.model.IModel

class GameRoleInfoParam(
    val serverId: String,
    val serverName: String,
    val roleId: String,
    val roleName: String,
    val roleLv: String,
    val roleBalance: String,
    val rolePower: String,
    val vipLv: String,
    val guildName: String,
    val chapter: String
) : IModel {
    val extInfo: MutableMap<String, String> = LinkedHashMap()

    fun addExtInfo(key: String, value: String) {
        extInfo[key] = value
    }
}
