/*
 * Checks rules the Unity bridge applies to its answers and to role data. A callback content that
 * is not JSON becomes code -1000, sent through OnRequestSDKResult with its message id, or through
 * OnSDKNotificationCallback when the id is null. Role JSON turns into string fields, with defaults
 * for missing ones and unknown keys kept as extras. The tests read the bridge's outgoing messages
 * and the test server's recorded roles.
 */
package voyage

import com.dalvatra.lib.api.IJsonCallback
import com.google.gson.Gson
import com.lannorio.unity3dAndroid_lib.VoyageUnityBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BridgeRulesTest : SdkTestBase() {

    // no SDK answer is ever non-JSON, so the bridge's own callback is fed one
    private fun answerNotJson(id: String?): Pair<String, JSONObject> {
        // invokeCallback is private, so it is reached by reflection to get the callback the bridge
        // builds for this id.
        val callback = VoyageUnityBridge::class.java.getDeclaredMethod("invokeCallback", String::class.java)
            .apply { isAccessible = true }.invoke(bridge, id) as IJsonCallback
        callback.onCallback(0, "success", "not json")
        // Each sent entry pairs the Unity method name with the JSON body.
        return sent().last().let { it.first to JSONObject(it.second) }
    }

    @Test
    fun contentThatIsNotJsonAnswersMinus1000() {
        val (method, reply) = answerNotJson("7")
        assertEquals("OnRequestSDKResult", method)
        assertEquals(-1000, reply.getInt("code"))
        assertEquals("7", reply.getString("unityMessageId"))
        val (broadcast, notice) = answerNotJson(null)
        assertEquals("OnSDKNotificationCallback", broadcast)
        assertEquals(-1000, notice.getInt("code"))
        // An answer without an id is a broadcast, so it carries no unityMessageId.
        assertFalse(notice.has("unityMessageId"))
    }

    @Test
    fun roleInfoFieldsDefaultsAndExtras() {
        guest()
        val reply = call { uploadRoleInfo("r", """{"roleId":5,"roleLv":12,"serverName":"S1","camp":"red","rank":3}""", true) }
        assertEquals(0, reply.getInt("code"))
        val role = server.roles().last()
        assertEquals("1", role["type"])
        assertEquals("12", role["roleLv"])
        assertEquals("5", role["roleId"])
        assertEquals("S1", role["serverName"])
        // Missing numeric fields are sent as "0", while the missing guildName is sent as "".
        for (key in listOf("rolePower", "roleBalance", "vipLv")) assertEquals("0", role[key])
        assertEquals("", role["guildName"])
        // rank went in as the number 3 and comes back as "3", so extras are stored with string
        // values.
        assertEquals(mapOf("camp" to "red", "rank" to "3"), Gson().fromJson(role["extInfo"], Map::class.java))
        // Unparseable JSON still uploads: false gives type "2" and roleLv falls back to "0".
        call { uploadRoleInfo("r", "not json", false) }
        assertEquals("2", server.roles().last()["type"])
        assertEquals("0", server.roles().last()["roleLv"])
    }
}
