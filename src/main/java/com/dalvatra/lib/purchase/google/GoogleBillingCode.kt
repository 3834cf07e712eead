/*
 * The codes GooglePurchase answers with: Play Billing's response codes under their own numbers
 * (SUCCESS is Play's OK), plus the library's own codes for a purchase still awaiting payment and a
 * product Play does not know.
 */
package com.dalvatra.lib.purchase.google

import com.dalvatra.lib.api.ICode

enum class GoogleBillingCode(private val code: Int, private val message: String) : ICode {
    SERVICE_TIMEOUT(-3, "billing service timed out"),
    FEATURE_NOT_SUPPORTED(-2, "billing feature not supported"),
    SERVICE_DISCONNECTED(-1, "billing service disconnected"),
    SUCCESS(0, "success"),
    USER_CANCELED(1, "user canceled"),
    SERVICE_UNAVAILABLE(2, "billing service unavailable"),
    BILLING_UNAVAILABLE(3, "billing unavailable"),
    ITEM_UNAVAILABLE(4, "item unavailable"),
    DEVELOPER_ERROR(5, "billing developer error"),
    ERROR(6, "billing error"),
    ALREADY_OWNED(7, "item already owned"),
    NOT_OWNED(8, "item not owned"),
    NETWORK_ERROR(12, "billing network error"),

    /** Play accepted the purchase but the payment is not done yet (purchase state PENDING). */
    BILLING_PENDING(-4001, "purchase pending"),
    /** Play's product query answered OK without the product. */
    PRODUCT_NOT_FOUND(-4002, "product not found");

    override fun code(): Int = code

    override fun message(): String = message

    companion object {
        /**
         * The code of a Play BillingResponseCode; a response code this library does not know
         * counts as ERROR.
         */
        fun of(responseCode: Int): GoogleBillingCode = entries.firstOrNull { it.code == responseCode } ?: ERROR
    }
}
