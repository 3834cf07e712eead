/*
 * Where the log task is polled: the log server named by log.server in the shipped
 * boom-config.properties, followed by the task path.
 */
package sdk.internal.core

import com.dalvatra.voyage.utils.PropertiesUtils

class PollTaskUrl {

    /**
     * Read on first use, so a missing settings file or key throws where the request is built,
     * not when the service is created.
     */
    val url: String by lazy {
        val server = PropertiesUtils.requireInstance("boom-config.properties").getProperty("log.server")
        requireNotNull(server) { "log.server is missing from boom-config.properties" }
        server.trimEnd('/') + "/logdv/client/log/task"
    }
}
