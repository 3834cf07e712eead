/*
 * A translucent activity that hosts a screen flow for library code: start opens it over the
 * given activity with a delegate, which gets onCreated and every activity result.
 */
package com.dalvatra.lib.util.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.Utils

/**
 * The delegate cannot travel inside an Intent, so start parks it in the shared map under an int id
 * and onCreate takes it back out by that id.
 */
class ITransparentActivity : Activity() {

    open class TransActivityDelegate {
        open fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {}

        open fun onActivityResult(activity: ITransparentActivity, requestCode: Int, resultCode: Int, data: Intent?) {}
    }

    companion object {
        private const val KEY_DELEGATE = "delegate_id"
        /**
         * Read and written from whichever threads call start and from the main thread in onCreate,
         * so every access holds its lock; each entry is removed once an activity claims it.
         */
        private val delegates = HashMap<Int, TransActivityDelegate>()
        private var nextId = 0

        @JvmStatic
        fun start(activity: Activity?, delegate: TransActivityDelegate) {
            // Ids start at 1 because of the pre-increment, so the -1 default that onCreate reads
            // for a missing extra never matches an entry.
            val id = synchronized(delegates) { (++nextId).also { delegates[it] = delegate } }
            val context = activity ?: Utils.getApp()
            val intent = Intent(context, ITransparentActivity::class.java).putExtra(KEY_DELEGATE, id)
            // With no activity given, the application context starts the activity, and starting an
            // activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private var delegate: TransActivityDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The entry is removed rather than read, so a recreated instance carrying the same id
        // finds no delegate and finishes at once.
        delegate = synchronized(delegates) { delegates.remove(intent.getIntExtra(KEY_DELEGATE, -1)) }
        val current = delegate
        if (current == null) finish() else current.onCreated(this, savedInstanceState)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Set in onCreate before any result can arrive; null only when the activity is already
        // finishing.
        delegate?.onActivityResult(this, requestCode, resultCode, data)
    }
}
