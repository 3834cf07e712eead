/*
 * The AppsFlyer events the SDK logs by name.
 */
package app.sdk.core.event

enum class AppsflyerEvent(private val value: String) {
    INSTALL("af_install"),
    LOGIN("af_login"),
    REGISTER_NEW("af_register_new"),
    REGISTER_COMPLETE("af_complete_registration");

    fun value(): String = value
}
