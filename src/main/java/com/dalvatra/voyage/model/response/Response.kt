/*
 * Generic server reply envelope that exposes code, message and typed result through IResult;
 * traceId is kept but is not part of that interface.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IResult

class Response<T> : IResult<T> {
    /**
     * Stays -1, with an empty message, until it is set by the constructor or by parsing.
     */
    var code: Int = -1
    var message: String = ""                  //RESPONSE MESSAGE STRING
    private var result: T? = null
    var traceId: String? = null

    constructor()

    constructor(code: Int, message: String, result: T?) {
        this.code = code
        this.message = message
        this.result = result
    }



    override fun code(): Int = code

    override fun message(): String = message

    override fun getResult(): T? {
        return result
    }

    override fun setResult(result: T?) {
        this.result = result
    }

}
