/*
 * The SDK's one runtime state. What must outlive a restart (the login result and type, the guest
 * unique id, the advertising id, the device uuid and the picked id document) is read from and
 * written to the key-value storage; the rest lives as long as the process.
 */
package com.dalvatra.voyage.utils

import app.sdk.core.util.KeyValueCache
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.model.LoginRes
import com.dalvatra.voyage.model.SystemConfigRes
import java.util.UUID

class IRuntimeConfig private constructor() {

    companion object {
        private val instance by lazy { IRuntimeConfig() }

        fun require(): IRuntimeConfig = instance
    }

    var sdkStatus = SDKStatus.UNINITIALIZED
    var sandbox = false
    var appId = ""
    var appKey = ""
    var channel = ""
    var domain = ""
    var androidId = ""
    var appsflyerKey = ""
    var systemConfig = SystemConfigRes()

    /** True only while an account is logged in. */
    val accountLogin: Boolean
        get() = sdkStatus == SDKStatus.LOGINED

    var loginRes: LoginRes?
        get() = KeyValueCache.get<LoginRes>(KeyValueCache.storage(), "loginRes")
        set(value) = KeyValueCache.put(KeyValueCache.storage(), "loginRes", value)

    val token: String
        get() = loginRes?.token ?: ""

    val openId: String
        get() = loginRes?.openId ?: ""

    var loginType: Int
        get() = KeyValueCache.storage().getInt("loginType", 0)
        set(value) = KeyValueCache.storage().put("loginType", value)

    var uniqueId: String
        get() = KeyValueCache.storage().getString("uniqueId", "")
        set(value) = KeyValueCache.storage().put("uniqueId", value)

    var aaid: String
        get() = KeyValueCache.storage().getString("aaid", "")
        set(value) = KeyValueCache.storage().put("aaid", value)

    /** The uri of the document the guest id is copied to, "" until the user picks one. */
    var uniqueIdDocument: String
        get() = KeyValueCache.storage().getString("uniqueIdDocument", "")
        set(value) = KeyValueCache.storage().put("uniqueIdDocument", value)

    val externalDocumentSelected: Boolean
        get() = uniqueIdDocument.isNotEmpty()

    /** A random id made once per installation. */
    val uuid: String
        get() = KeyValueCache.storage().getString("uuid", "").ifEmpty {
            UUID.randomUUID().toString().also { KeyValueCache.storage().put("uuid", it) }
        }
}
