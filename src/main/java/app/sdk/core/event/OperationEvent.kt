/*
 * The operation events the SDK reports; id is the behaviour key sent to the server, and events
 * reported without arguments are not uploaded.
 */
package app.sdk.core.event

enum class OperationEvent(private val id: String, private val upload: Boolean = true) {
    INIT_SUCCESS("init_success"),
    INIT_FAILED("init_failed"),
    AAID_FAILED("aaid_failed"),
    GUEST_LOGIN_SUCCESS("guest_login_success", false),
    GUEST_LOGIN_FAILED("guest_login_failed", false),
    LOGIN_SUCCESS("login_success"),
    REGISTER_SUCCESS("register_success"),
    LOGIN_FAILED("login_failed"),
    THIRD_LOGIN_AUTHOR_SUCCESS("third_login_author_success"),
    THIRD_LOGIN_AUTHOR_FAILED("third_login_author_failed"),
    THIRD_BOUND_AUTHOR_SUCCESS("third_bound_author_success"),
    THIRD_BOUND_AUTHOR_FAILED("third_bound_author_failed"),
    BOUND_SUCCESS("bound_success"),
    BOUND_FAILED("bound_failed"),
    CREATE_ORDER_SUCCESS("create_order_success"),
    CREATE_ORDER_FAILED("create_order_failed"),
    PURCHASE_SUCCESS("purchase_success"),
    PURCHASE_FAILED("purchase_failed");

    fun id(): String = id

    fun needUpload(): Boolean = upload
}
