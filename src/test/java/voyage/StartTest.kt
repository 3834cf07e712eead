package voyage

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : SdkTestBase() {

    @Test
    fun initThenGuestLogin() {
        val login = guest()
        assertEquals(0, login.getInt("code"))
        assertEquals("guest", login.getString("unityMessageId"))
    }
}
