/*
 * Checks what onApplicationCreate and init leave behind: the logger configured, the appsflyer key
 * from the shipped settings, the status INITIALIZED, and the Google, Facebook and LINE client
 * settings served by the stub server. It also checks that the bridge's getters return the device
 * ids.
 */
package voyage

import android.provider.Settings
import com.dalvatra.lib.log.ILogger
import com.dalvatra.voyage.enums.SDKStatus
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class InitJobsTest : SdkTestBase() {

    @Test
    fun appStartThenInitStoresTheSystemConfig() {
        assertTrue(ILogger.isConfigured())
        assertEquals("example-appsflyer-dev-key", config.appsflyerKey)
        assertEquals(0, init().getInt("code"))
        assertEquals(SDKStatus.INITIALIZED, config.sdkStatus)
        with(config.systemConfig) {
            assertEquals("demo-google-client-id", googleConfig!!.clientId)
            assertEquals("demo-facebook-client-token", facebookConfig!!.clientToken)
            assertEquals("demo-line-channel", lineConfig!!.channelId)
        }
    }

    @Test
    fun gettersAnswerTheDeviceIds() {
        val app = RuntimeEnvironment.getApplication()
        // The Android id is written before init. The advertising id is compared with what
        // AdvertisingIdClient answers, not with a fixed value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-7")
        init()
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).id, bridge.aaid)
        assertEquals("android-7", bridge.androidID)
    }
}
