/*
 * The SDK's key-value storage and request helpers: values are stored as JSON in the SDK's shared
 * preferences; params are the parameters every account request carries; sign and encrypt make the
 * HMAC-SHA1 request signature with the app key.
 */
package app.sdk.core.util

import app.sdk.core.event.LoginType
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.google.gson.reflect.TypeToken
import java.util.TreeMap

object KeyValueCache {

    fun isSuccess(code: Int): Boolean = code == BusinessCode.SUCCESS.code

    /**
     * The device parameters sent with the activation and every login request.
     */
    fun params(): RequestParams = RequestParams().apply {
        put("aaid", IRuntimeConfig.require().aaid)
        put("androidId", IRuntimeConfig.require().androidId)
        put("uuid", IRuntimeConfig.require().uuid)
    }

    /**
     * The login type stored under value, or GUEST when none matches.
     */
    fun loginTypeOf(value: Int): LoginType = LoginType.values().firstOrNull { it.code() == value } ?: LoginType.GUEST

    fun storage(): SPUtils = SPUtils.getInstance("voyage-sdk")

    fun put(storage: SPUtils, key: String, value: Any?) {
        if (value == null) storage.remove(key) else storage.put(key, GsonUtils.toJson(value))
    }

    inline fun <reified T> get(storage: SPUtils, key: String): T? {
        val json = storage.getString(key, null) ?: return null
        return GsonUtils.fromJson<T>(json, object : TypeToken<T>() {}.type)
    }

    /**
     * The entries sorted by key as k=v joined with &, e.g. {b=2, a=1} gives a=1&b=2.
     */
    fun sign(map: Map<String, Any>): String = TreeMap(map).entries.joinToString("&") { "${it.key}=${it.value}" }

    /**
     * HMAC-SHA1 of text keyed with the app key, as hex; empty while no app key is set.
     */
    fun encrypt(text: String): String =
        EncryptUtils.encryptHmacSHA1ToString(text, IRuntimeConfig.require().appKey)
}
