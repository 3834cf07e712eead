/*
 * Base of the SDK's background services: every start command that carries an intent is handed to
 * onHandleWork on the main thread. The service asks to be started again with its last intent if
 * the system kills it, and it cannot be bound.
 */
package sdk.internal.core.work

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class WorkService : Service() {

    /** Runs on the main thread for each start of the service. */
    abstract fun onHandleWork(intent: Intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            onHandleWork(intent)
        }
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
