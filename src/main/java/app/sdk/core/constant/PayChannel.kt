/*
 * The payment channels, reported as an operation event's extra.
 */
package app.sdk.core.constant

import com.dalvatra.voyage.api.EventExtra

enum class PayChannel(private val extra: String, private val comment: String) : EventExtra {
    GOOGLE("1", "google play");

    override fun extra(): String = extra

    override fun comment(): String = comment
}
