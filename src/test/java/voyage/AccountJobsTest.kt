/*
 * Drives account jobs through the bridge and checks the JSON replies or what the test server
 * recorded. Each test logs in a guest first. closeAccount runs the closing check, the close and a
 * fresh guest login, in that order. The two closing tests start from its result: one expects that
 * login refused, the other reopens the account with the refused reply's traceId.
 */
package voyage

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountJobsTest : SdkTestBase() {

    private fun openId(reply: JSONObject) = reply.getJSONObject("result").getString("openId")

    /** A guest closes the account; returns the guest's openId and the next login's reply. */
    private fun closeAccount(): Pair<String, JSONObject> {
        val guestId = openId(guest())
        // The 7 passed here must come back as waitingDays.
        val check = call { closeAccountCheck("check", 7) }
        assertEquals(0, check.getInt("code"))
        assertEquals(7, check.getJSONObject("result").getInt("waitingDays"))
        assertEquals(0, call { closeAccountComplete("close", true) }.getInt("code"))
        return guestId to call { guestLogin("again", false) }
    }

    @Test
    fun closingAccountRefusesTheNextLogin() {
        val login = closeAccount().second
        assertEquals(1005, login.getInt("code"))
        // The refused login leaves the SDK logged out, so the same check now answers -6,
        // NOT_LOGIN.
        assertEquals(-6, call { closeAccountCheck("check", 7) }.getInt("code"))
    }

    @Test
    fun continueLoginReopensTheClosingAccount() {
        val (guestId, login) = closeAccount()
        // The traceId of the refused login ties this request to it.
        val reply = call { continueLogin("continue", login.getString("traceId")) }
        assertEquals(0, reply.getInt("code"))
        // The same openId as before the close shows that the old account was reopened rather than
        // a new one made.
        assertEquals(guestId, openId(reply))
    }

    @Test
    fun roleUploadReachesTheServer() {
        val guestId = openId(guest())
        val json = """{"serverId":"s1","roleId":5,"roleName":"Ann","roleLv":12,"camp":"red"}"""
        val reply = call { uploadRoleInfo("role", json, true) }
        assertEquals(0, reply.getInt("code"))
        // roleId and roleLv go in as JSON numbers and arrive as strings. camp is not a known
        // field, so it lands in extInfo as JSON. true gives type "1".
        val sent = mapOf("type" to "1", "serverId" to "s1", "roleId" to "5", "roleName" to "Ann", "roleLv" to "12",
            "extInfo" to """{"camp":"red"}""", "openId" to guestId)
        // filterKeys keeps only the listed keys, so other fields the server recorded do not fail
        // the match.
        assertEquals(sent, server.roles().last().filterKeys { it in sent })
    }
}
