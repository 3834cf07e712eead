/*
 * Drives the SDK from a script of bridge calls, pumping Robolectric's main looper between steps.
 * play fixes the device id, creates the Application and a host activity, then sends each line to
 * call, or to service for the word service. call finds the bridge method by reflection, clears
 * earlier screen starts, invokes the method, and then waits for either a new Unity reply or a
 * transparent-activity start, which answer completes. Replies are tracked by counting
 * UnityPlayer.sent before and after each call.
 */
package example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.dalvatra.jmlogdv.PollTaskService
import com.dalvatra.lib.util.view.ITransparentActivity
import com.dalvatra.voyage.VoyageApi
import com.lannorio.unity3dAndroid_lib.VoyageUnityBridge
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The game's part, run by ExampleHost: the Application's onApplicationCreate, Unity's activity,
 * then one bridge call per line of the calls file, each answered screen and each reply printed.
 * UnityPlayer prints every UnitySendMessage itself.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * One bridge instance serves every line, so any state it keeps carries from one call to the
     * next.
     */
    private val bridge = VoyageUnityBridge()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var game: Activity

    /** Calls answered by no UnitySendMessage: only a short settle. */
    private val quiet = setOf("registerGlobalCallback", "setDebugEnable", "reportRegisterComplete", "logEvent")

    @Test
    fun play() {
        // Set before onApplicationCreate, so the value is already in place for anything that reads
        // it there.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a7c3b2d4e69")
        VoyageApi.getInstance().onApplicationCreate(app)
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
        val path = System.getProperty("example.callsFile", "-")
        val reader = if (path == "-") System.`in`.bufferedReader() else File(path).bufferedReader()
        reader.useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                try {
                    if (line == "service") service() else call(line)
                } catch (e: Exception) {
                    // Method.invoke wraps what the bridge throws in an InvocationTargetException,
                    // so the cause is printed when there is one.
                    println("! ${(e.cause ?: e)}")
                }
            }
        }
    }

    private fun call(line: String) {
        // A line reads "name arg ... -> answer". For example, "bind 3 -> account alice" gives
        // words [bind, 3] and the answer "account alice".
        val words = line.substringBefore("->").trim().split(Regex("\\s+"))
        val answer = line.substringAfter("->", "").trim().takeIf { it.isNotEmpty() }
        // The word $closingTraceId becomes the traceId of the last reply with code 1005, and it
        // throws if there is none.
        val args = words.drop(1).map { if (it == "\$closingTraceId") closingTraceId() else it }
        // Only methods that the bridge declares itself are matched, so inherited ones such as
        // toString are never called. Among same-named methods taking the same number of arguments,
        // the first one reflection lists wins.
        val method = VoyageUnityBridge::class.java.methods.firstOrNull {
            it.name == words[0] && it.parameterCount == args.size && it.declaringClass == VoyageUnityBridge::class.java
        } ?: return println("! no bridge method ${words[0]} taking ${args.size} argument(s)")
        // Drains the start queues now, so the wait below only sees screens that this call started.
        startedScreen() // drops what earlier calls started
        val before = replies()
        val value = method.invoke(bridge, *args.mapIndexed { i, w -> convert(w, method.parameterTypes[i]) }.toTypedArray())
        if (method.returnType != Void.TYPE) println("= $value")
        if (method.returnType != Void.TYPE || words[0] in quiet) {
            idle(300) { false }
            return
        }
        var screen: Intent? = null
        // Waits up to 5 s and stops at the first new reply or transparent-activity start; the also
        // captures the start.
        idle { replies() > before || startedScreen().also { screen = it } != null }
        val opened = screen
        if (opened != null) answer(opened, answer)
        else if (answer != null) println("  (no screen opened: answer '$answer' unused)")
        // With no screen, idle(0) runs one looper round and checks once. With a screen, it gives
        // the reply up to 5 s after the answer.
        if (!idle(if (opened != null) 5000 else 0) { replies() > before }) println("! no reply within 5 s")
        idle(100) { false }
    }

    /** Builds the transparent activity as Android would and gives its screen the line's answer. */
    private fun answer(intent: Intent, answer: String?) {
        val controller = Robolectric.buildActivity(ITransparentActivity::class.java, intent).setup()
        val act = shadowOf(controller.get())
        var request: Intent? = null
        // The transparent activity either starts a picker for result or sends an IntentSender
        // request, and either one ends the wait.
        idle { (act.nextStartedActivityForResult?.intent?.also { request = it } ?: act.lastIntentSenderRequest) != null }
        val word = answer?.substringBefore(' ') ?: "cancel".also { println("  (screen opened, no answer given: cancel)") }
        // For "account alice", word is "account" and value is "alice"; a missing answer counts as
        // cancel with an empty value.
        val value = answer?.substringAfter(' ', "")?.trim().orEmpty()
        val data = when {
            word == "cancel" -> null
            request?.action == Intent.ACTION_OPEN_DOCUMENT || request?.action == Intent.ACTION_CREATE_DOCUMENT ->
                Intent().setData(Uri.fromFile(File(value).absoluteFile.also { it.parentFile?.mkdirs(); it.createNewFile() }))
            else -> Intent().putExtra("account", value).also { if (word == "password") it.putExtra("password", "secret") }
        }
        val code = if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        val screen = request?.action ?: act.lastIntentSenderRequest?.let { "One Tap (intent sender)" }
        println("  screen $screen answered: ${answer ?: "cancel"}")
        val req = request
        when {
            req != null -> act.receiveResult(req, code, data)
            act.lastIntentSenderRequest != null -> act.callOnActivityResult(act.lastIntentSenderRequest.requestCode, code, data)
            else -> println("! the screen host opened no screen")
        }
        // Only a finished activity is driven through pause, stop and destroy.
        if (controller.get().isFinishing) controller.pause().stop().destroy()
    }

    private fun service() {
        val store = File(System.getProperty("example.logStore"))
        Robolectric.buildService(PollTaskService::class.java, Intent()).create().startCommand(0, 1)
        // Waits for any file to appear in the log store folder, which ExampleHost also hands to
        // the log server.
        if (!idle { store.walk().any { it.isFile } }) println("! no upload within 5 s")
        idle(300) { false }
        store.walk().filter { it.isFile }.forEach { println("= stored task ${it.parentFile.name}: ${it.name} (${it.length()} bytes)") }
    }

    /** The next transparent-activity start since the last look, dropping every other start. */
    private fun startedScreen(): Intent? {
        var found: Intent? = null
        // Both the game's and the application's queues are drained, because a screen may be
        // started from either context.
        for (shadow in listOf(shadowOf(game), shadowOf(app))) {
            while (true) {
                val next = shadow.nextStartedActivity ?: break
                // Only the first transparent-activity start is kept, but the loop still empties
                // both queues.
                if (found == null && next.component?.className == ITransparentActivity::class.java.name) found = next
            }
        }
        return found
    }

    /** The traceId of the last reply that found the account closing (code 1005). */
    private fun closingTraceId() = UnityPlayer.sent.last { it.contains("\"code\":1005") }
        .let { JSONObject(it.substring(it.indexOf('{'))).getString("traceId") }

    /**
     * Notification callbacks are not counted as replies to a call.
     */
    private fun replies() = UnityPlayer.sent.count { !it.contains(".OnSDKNotificationCallback ") }

    /** Runs the main looper until done holds or ms pass, the emulated clock moving 10 ms a round. */
    private fun idle(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Each round moves the emulated clock 10 ms and then sleeps 10 ms of real time. The
            // sleep lets other threads, such as network callbacks, post their work. At least one
            // round always runs, even when ms is 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(10)
        }
    }

    private fun convert(word: String, type: Class<*>): Any = when (type) {
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> word.toInt()
        // toBooleanStrict accepts only "true" or "false" and throws on anything else.
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> word.toBooleanStrict()
        else -> if (word == "\"\"") "" else word
    }
}
