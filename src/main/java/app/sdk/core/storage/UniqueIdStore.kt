/*
 * Keeps the guest unique id in storage and, once the user has picked one, in a document outside
 * the app, so the guest account outlives a reinstall. The document is picked from the transparent
 * activity; a picker closed without a choice answers WINDOW_WAS_CLOSED.
 */
package app.sdk.core.storage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.sdk.core.util.deliver
import app.sdk.core.util.deliverBusinessCode
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.dalvatra.voyage.utils.ParamsUtils

object UniqueIdStore {

    private const val PICK_REQ = 7
    private const val DOCUMENT_NAME = "voyage-guest-id.txt"

    /**
     * Lets the user open the document of an earlier install and answers SUCCESS with the id it
     * holds; an empty document gets a new id written to it.
     */
    fun initUniqueId(callback: ICallback<String?>) {
        pickDocument(Intent.ACTION_OPEN_DOCUMENT, callback) { uri ->
            val id = read(uri).ifEmpty { ParamsUtils.createNewUniqueId().also { write(uri, it) } }
            deliver(callback, BusinessCode.SUCCESS.code, BusinessCode.SUCCESS.message(), id)
        }
    }

    /**
     * Lets the user create the document and writes uniqueId to it.
     */
    fun syncUniqueId(uniqueId: String, callback: ICallback<Unit?>) {
        pickDocument(Intent.ACTION_CREATE_DOCUMENT, callback) { uri ->
            write(uri, uniqueId)
            deliverBusinessCode(callback, BusinessCode.SUCCESS)
        }
    }

    /**
     * Stores uniqueId and copies it to the picked document, if there is one.
     */
    fun saveUniqueId(uniqueId: String) {
        IRuntimeConfig.require().uniqueId = uniqueId
        val document = IRuntimeConfig.require().uniqueIdDocument
        if (document.isEmpty()) return
        try {
            write(Uri.parse(document), uniqueId)
        } catch (e: Exception) {
            ILogger.getLogger("VOYAGE").warn("copy unique id to document failed", e)
        }
    }

    private fun pickDocument(action: String, callback: ICallback<*>, onPicked: (Uri) -> Unit) {
        ITransparentActivity.start(ActivityUtils.getTopActivity(), object : ITransparentActivity.TransActivityDelegate() {
            override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
                val intent = Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
                    .putExtra(Intent.EXTRA_TITLE, DOCUMENT_NAME)
                activity.startActivityForResult(intent, PICK_REQ)
            }

            override fun onActivityResult(activity: ITransparentActivity, requestCode: Int, resultCode: Int, data: Intent?) {
                activity.finish()
                val uri = data?.data
                if (requestCode != PICK_REQ || resultCode != Activity.RESULT_OK || uri == null) {
                    deliverBusinessCode(callback, BusinessCode.WINDOW_WAS_CLOSED)
                    return
                }
                try {
                    IRuntimeConfig.require().uniqueIdDocument = uri.toString()
                    onPicked(uri)
                } catch (e: Exception) {
                    ILogger.getLogger("VOYAGE").warn("unique id document failed", e)
                    deliver(callback, BusinessCode.RETURN_DATA_ERROR.code, e.message ?: BusinessCode.RETURN_DATA_ERROR.message())
                }
            }
        })
    }

    private fun read(uri: Uri): String =
        Utils.getApp().contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8).trim() } ?: ""

    private fun write(uri: Uri, uniqueId: String) {
        Utils.getApp().contentResolver.openOutputStream(uri, "wt")?.use { it.write(uniqueId.toByteArray()) }
    }
}
