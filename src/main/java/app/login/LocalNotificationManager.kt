/*
 * The game's local notifications: clearAll removes those shown, updatePermission reads again
 * whether the user lets the app post them.
 */
package app.login

import android.app.NotificationManager
import android.content.Context
import com.blankj.utilcode.util.Utils

object LocalNotificationManager {

    var notificationsEnabled = false
        private set

    private fun manager() = Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun clearAll() {
        manager().cancelAll()
    }

    fun updatePermission() {
        notificationsEnabled = manager().areNotificationsEnabled()
    }
}
