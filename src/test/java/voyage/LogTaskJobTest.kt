/*
 * Drives PollTaskService through Robolectric against a stub log server on port 18090 whose task
 * answers are queued as 0 and then 7. Uploads are read back from the server as file paths under
 * the temp directory.
 */
package voyage

import android.content.Intent
import android.os.Looper
import com.dalvatra.jmlogdv.PollTaskService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.logserver.LogServer
import java.nio.file.Files
import java.time.Duration

class LogTaskJobTest : SdkTestBase() {

    /**
     * The first poll finds no task (id 0) and uploads nothing; a second start adds no poll; the
     * next, ten minutes on, finds task 7.
     */
    @Test
    fun pollUploadsTheLogFilesForAQueuedTask() {
        val dir = Files.createTempDirectory("logs")
        val logs = LogServer.start(18090, dir, 0L, 7L)
        try {
            Robolectric.buildService(PollTaskService::class.java, Intent()).create().startCommand(0, 1).startCommand(0, 2)
            // About a second of idling the main looper lets the first poll finish, and its empty
            // task must not upload anything.
            repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            assertTrue(logs.uploads().isEmpty())
            assertTrue(idleUntil {
                // Each round moves the looper clock ten minutes ahead so the scheduled poll runs;
                // idleUntil repeats this until an upload lands or eight seconds pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
                logs.uploads().isNotEmpty()
            })
            // Exactly one upload: the voyage-log under the subfolder named after task 7.
            assertEquals(listOf(dir.resolve("7/voyage-log")), logs.uploads())
        } finally {
            logs.stop()
        }
    }
}
