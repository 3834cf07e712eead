/*
 * A value reported in an operation event's extra field, with a comment on what it means.
 */
package com.dalvatra.voyage.api

interface EventExtra {
    fun extra(): String

    fun comment(): String
}
