/*
 * The HTTP methods a request can use.
 */
package com.dalvatra.lib.net.enums

enum class NetRequestEnum {
    GET,
    POST
}
