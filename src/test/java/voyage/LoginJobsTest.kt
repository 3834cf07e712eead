/*
 * Runs each login path end to end. It covers a guest login, auto login after logout, and, for each
 * provider, binding a fresh account to a new guest and then logging in with that account. open()
 * starts the provider screen, and answer() supplies the chosen account and returns the reply sent
 * to Unity.
 */
package voyage

import com.lannorio.unity3dAndroid_lib.VoyageUnityBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginJobsTest : SdkTestBase() {

    private fun openId(reply: JSONObject) = reply.getJSONObject("result").getString("openId")

    /** Binds a fresh provider account to a new guest, logs out, and logs in with that account. */
    private fun bindThenLogin(bind: VoyageUnityBridge.() -> Unit, login: (String) -> JSONObject) {
        // The nano clock gives an account name not used before in this process.
        val account = "user-${System.nanoTime()}"
        val guestId = openId(guest())
        assertEquals(0, answer(open(bind), account).getInt("code"))
        call { logout("out") }
        val reply = login(account)
        assertEquals(0, reply.getInt("code"))
        // Logging in with the bound account must return the openId the guest got, which shows the
        // bind linked the two.
        assertEquals(guestId, openId(reply))
    }

    @Test
    fun guestLogin() {
        val reply = guest()
        assertEquals(0, reply.getInt("code"))
        // register is true for a newly created guest, and config keeps that openId.
        assertTrue(reply.getJSONObject("result").getBoolean("register"))
        assertEquals(openId(reply), config.openId)
    }

    @Test
    fun autoLoginResumesTheStoredSession() {
        val guestId = openId(guest())
        call { logout("out") }
        val reply = call { autoLogin("auto") }
        assertEquals(0, reply.getInt("code"))
        assertEquals(guestId, openId(reply))
    }

    @Test
    fun googleOneTapBindAndLogin() = bindThenLogin({ googleBound("bind") }) { answer(open { googleLogin("login") }, it) }

    @Test
    fun googleLegacyBindAndLogin() =
        bindThenLogin({ guestBoundGoogleLegacy("bind") }) { answer(open { googleLoginLegacy("login") }, it) }

    /** Facebook keeps the bound account's token, so the login opens no screen. */
    @Test
    fun facebookBindAndLogin() = bindThenLogin({ facebookBound("bind") }) { call { facebookLogin("login") } }

    @Test
    fun lineBindAndLogin() = bindThenLogin({ lineBound("bind") }) { answer(open { lineLogin("login") }, it) }

    @Test
    fun logoutEndsTheSession() {
        guest()
        assertEquals(0, call { logout("out") }.getInt("code"))
        // After logout an order query answers -6, the same code that accountCallsNeedLogin expects
        // when no one has logged in.
        assertEquals(-6, call { orderQuery("query", "cp-1") }.getInt("code"))
    }
}
