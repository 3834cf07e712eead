/*
 * The ways an account logs in; code is the value kept in runtime config.
 */
package app.sdk.core.event

enum class LoginType(private val code: Int) {
    GUEST(1),
    GOOGLE(2),
    FACEBOOK(3),
    LINE(4);

    fun code(): Int = code
}
