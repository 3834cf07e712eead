/*
 * Shows a short toast; called on the main thread.
 */
package sdk.core.common.util

import android.widget.Toast
import com.blankj.utilcode.util.Utils

object ToastUtil {
    fun show(message: String) {
        Toast.makeText(Utils.getApp(), message, Toast.LENGTH_SHORT).show()
    }
}
