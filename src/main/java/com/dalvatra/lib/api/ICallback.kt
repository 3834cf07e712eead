/*
 * The one callback shape of the library and the SDK: a code, its message and an optional result.
 * It is contravariant, so a callback for a wider type serves where a narrower one is asked for.
 */
package com.dalvatra.lib.api

interface ICallback<in T> {
    fun onCallback(code: Int, message: String, data: T? = null)
}

/**
 * A callback whose result is a JSON string.
 */
interface IJsonCallback : ICallback<String>

/**
 * A callback whose result is wrapped in an IResult.
 */
interface IResultCallback<T> : ICallback<com.dalvatra.lib.api.model.IResult<T>>

/**
 * A status code of a library client (sign-in, billing, advertising id).
 */
interface ICode {
    fun code(): Int
    fun message(): String
}

/**
 * Answers the callback with the code's number and message.
 */
fun <T> onCallback(callback: ICallback<T>, code: ICode, data: T? = null) {
    callback.onCallback(code.code(), code.message(), data)
}
