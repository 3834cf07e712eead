package example

import org.junit.runner.JUnitCore
import stubs.logserver.LogServer
import stubs.server.VoyageServer
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

/**
 * The example's entry point: starts the server stand-in and the log server on this machine, then
 * runs ExampleRun (the game's part) under Robolectric with the calls file given as the argument
 * ('-' or none: standard input), and exits with its status.
 */
object ExampleHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val calls = args.firstOrNull()?.takeIf { it.isNotBlank() } ?: "-"
        // Relative to the working folder, or else to the project root (Maven runs in sdk/).
        val file = File(calls).takeIf { calls == "-" || it.exists() } ?: File("..", calls)
        System.setProperty("example.callsFile", if (calls == "-") "-" else file.path)
        val store = Files.createTempDirectory("example-logs")
        System.setProperty("example.logStore", store.toString())
        val server = VoyageServer.start(18080)
        val logServer = LogServer.start(18090, store, 1L)
        val started = System.currentTimeMillis()
        val result = try {
            JUnitCore.runClasses(ExampleRun::class.java)
        } finally {
            logServer.stop()
            server.stop()
        }
        result.failures.forEach { println("example failed: ${it.trace}") }
        println("example: ${if (result.wasSuccessful()) "done" else "FAILED"} in ${(System.currentTimeMillis() - started) / 1000.0} s")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
