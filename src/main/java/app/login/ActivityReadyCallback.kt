/*
 * One-shot lifecycle listener for runWhenActivityReady. On the first activity creation it runs the
 * pending action and then unregisters itself, so later activities do not run it again.
 */
package app.login

import android.app.Activity
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.log.ILogger

internal class ActivityReadyCallback(private val next: () -> Unit) : Utils.ActivityLifecycleCallbacks() {

    override fun onActivityCreated(activity: Activity) {
        ILogger.getLogger("VOYAGE").info("activity $activity on create, ready to next")
        next.invoke()
        ActivityUtils.removeActivityLifecycleCallbacks(this)
    }

}
