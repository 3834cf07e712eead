/*
 * The SHA-1 fingerprint of the app's signing certificate, as the server registers it.
 */
package app.signature

import android.content.Context
import android.content.pm.PackageManager
import com.blankj.utilcode.util.EncryptUtils

object AppSignatureHelper {

    /**
     * Hex SHA-1 of the first signing certificate, "" when the package carries none.
     */
    @Suppress("DEPRECATION")
    fun getSignature(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val signature = info.signatures?.firstOrNull() ?: return ""
        return EncryptUtils.encryptSHA1ToString(signature.toByteArray())
    }
}
