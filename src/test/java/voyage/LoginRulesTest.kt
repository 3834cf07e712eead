/*
 * Checks guest identity and session rules. The guest id comes from the device uuid or from a
 * document the user picks in the system file picker, a provider bind replaces it, and login and
 * logout set config and request headers. A picker result is simulated by answering the intent the
 * transparent activity started with a content uri backed by a temp file, so the SDK's reads and
 * writes land in that file. Replies are read as the next message sent to Unity.
 */
package voyage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.sdk.core.util.KeyValueCache
import com.dalvatra.lib.util.view.ITransparentActivity
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.net.HttpHolder
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class LoginRulesTest : SdkTestBase() {

    /**
     * One temp file per test instance, deleted when the JVM exits.
     */
    private val file = File.createTempFile("guest", ".txt").apply { deleteOnExit() }

    // a content uri as the picker gives: file:// fails in ParcelFileDescriptor without --add-opens java.io
    private val document = Uri.parse("content://docs/" + file.name).also { uri ->
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).apply {
            // Each open gets a new stream over the temp file, and an output stream truncates it,
            // so an SDK write replaces what a later read returns.
            registerInputStreamSupplier(uri) { file.inputStream() }
            registerOutputStreamSupplier(uri) { file.outputStream() }
        }
    }

    /**
     * Asserts the host started the expected picker action, then answers it with the document or
     * with a cancel. It returns the first Unity message after that point, or fails the assert if
     * none arrives within eight seconds.
     */
    private fun pick(host: ITransparentActivity, action: String, picked: Boolean = true): JSONObject {
        val before = UnityPlayer.sent.size
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        val data = if (picked) Intent().setData(document) else null
        shadowOf(host).receiveResult(started.intent, if (picked) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        assertTrue(idleUntil { UnityPlayer.sent.size > before })
        return JSONObject(sent()[before].second)
    }

    /**
     * Reads the interceptor of the current HttpHolder, which the base class replaces before each
     * test.
     */
    private fun headers() = JSONObject(HttpHolder.instance.headerInterceptor.getHeaderJson())

    private fun logout() = assertEquals(0, call { logout("out") }.getInt("code"))

    @Test
    fun guestWithoutExternalCheckTakesDeviceUuid() {
        guest()
        assertEquals(config.uuid, config.uniqueId)
    }

    @Test
    fun externalCheckKeepsTheGuestIdInThePickedDocument() {
        init()
        // With nothing stored, the external check opens OPEN_DOCUMENT. The id left in the file
        // becomes uniqueId and differs from the device uuid.
        val first = pick(open { guestLogin("g", true) }, Intent.ACTION_OPEN_DOCUMENT)
        assertEquals(0, first.getInt("code"))
        val id = file.readText()
        assertEquals(id, config.uniqueId)
        assertNotEquals(config.uuid, id)
        logout()
        // Clearing the cache drops the stored id, so the second login must read it back from the
        // document and reach the same id and openId.
        KeyValueCache.storage().clear()
        val again = pick(open { guestLogin("g", true) }, Intent.ACTION_OPEN_DOCUMENT)
        assertEquals(id, config.uniqueId)
        assertEquals(first.getJSONObject("result").getString("openId"), again.getJSONObject("result").getString("openId"))
    }

    @Test
    fun closedPickerAnswersWindowWasClosedOnly() {
        init()
        assertEquals(-12, pick(open { guestLogin("g", true) }, Intent.ACTION_OPEN_DOCUMENT, false).getInt("code"))
        // About a second of idling shows that no second reply for message id g follows the -12,
        // and the status stays INITIALIZED.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(1, sent().count { JSONObject(it.second).getString("unityMessageId") == "g" })
        assertEquals(SDKStatus.INITIALIZED, config.sdkStatus)
    }

    @Test
    fun canceledOneTapClosesItsScreen() {
        init()
        val host = open { googleLogin("g") }
        // A canceled One Tap answers a nonzero code and finishes its host activity.
        assertNotEquals(0, answer(host, null).getInt("code"))
        assertTrue(host.isFinishing)
    }

    @Test
    fun existingIdIsSyncedToANewDocumentOnce() {
        guest()
        val id = config.uniqueId
        logout()
        // With an id already held and no document recorded, the picker opens as CREATE_DOCUMENT
        // and the id is written into the new file. The uri is stored, so the next external-check
        // login answers through call() without any picker and keeps the same id.
        assertEquals(0, pick(open { guestLogin("g", true) }, Intent.ACTION_CREATE_DOCUMENT).getInt("code"))
        assertEquals(id, file.readText())
        assertEquals(document.toString(), config.uniqueIdDocument)
        logout()
        assertEquals(0, call { guestLogin("g", true) }.getInt("code"))
        assertEquals(id, config.uniqueId)
    }

    @Test
    fun guestIdBoundToAProviderIsReplaced() {
        guest()
        val old = config.uniqueId
        // Binding the guest to LINE changes uniqueId. Putting the old id back and logging in as a
        // guest then registers a new guest under a different id.
        assertEquals(0, answer(open { lineBound("b") }, "bound-guest").getInt("code"))
        assertNotEquals(old, config.uniqueId)
        logout()
        config.uniqueId = old
        val login = call { guestLogin("g", false) }
        assertEquals(0, login.getInt("code"))
        assertTrue(login.getJSONObject("result").getBoolean("register"))
        assertNotEquals(old, config.uniqueId)
    }

    @Test
    fun loginSetsAndLogoutClearsTheSession() {
        val res = guest().getJSONObject("result")
        // Login sets LOGINED, the openId, the token and the token header. Logout returns the
        // status to INITIALIZED and drops the header but keeps openId.
        assertEquals(SDKStatus.LOGINED, config.sdkStatus)
        assertEquals(res.getString("openId"), config.openId)
        assertEquals(res.getString("token"), config.loginRes!!.token)
        assertEquals(res.getString("token"), headers().getString("voyage-client-token"))
        logout()
        assertEquals(SDKStatus.INITIALIZED, config.sdkStatus)
        assertFalse(headers().has("voyage-client-token"))
        assertEquals(res.getString("openId"), config.openId)
    }

    @Test
    fun headersAreSignedWithTheAppKey() {
        guest()
        val headers = headers()
        // Rebuilds the signature. Every header except the signature that has a non-empty value is
        // sorted by name, joined as name=value pairs with &, and passed through HMAC-SHA1 under
        // the app key as lowercase hex. For example, headers a=1, b= and c=2 sign the text
        // a=1&c=2, and the comparison ignores case.
        val text = headers.keys().asSequence().filter { it != "voyage-signature" && headers.getString(it).isNotEmpty() }
            .sorted().joinToString("&") { "$it=${headers.getString(it)}" }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("demo-app-key".toByteArray(), "HmacSHA1")) }
        val expected = mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        assertTrue(text.contains("voyage-client-token="))
        assertTrue(expected.equals(headers.getString("voyage-signature"), ignoreCase = true))
    }
}
