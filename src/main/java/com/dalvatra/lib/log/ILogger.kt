/*
 * The library's logger, handed on to log4j. init configures log4j once from a
 * Log4jConfigure.Builder; getLogger names a log4j logger. Files are written buffered until
 * forceFlushToFile, after which every line goes to the file at once.
 */
package com.dalvatra.lib.log

import de.mindpipe.android.logging.log4j.LogConfigurator
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.log4j.WriterAppender

class ILogger private constructor(private val logger: Logger) {

    fun debug(msg: String) = logger.debug(msg)

    fun info(msg: String) = logger.info(msg)

    fun warn(msg: String, throwable: Throwable? = null) = logger.warn(msg, throwable)

    companion object {
        @Volatile
        private var configured = false

        @JvmStatic
        fun getLogger(name: String): ILogger = ILogger(Logger.getLogger(name))

        @JvmStatic
        fun isConfigured(): Boolean = configured

        @JvmStatic
        @Synchronized
        fun init(builder: Log4jConfigure.Builder) {
            val configurator = LogConfigurator()
            configurator.fileName = builder.filePath()
            configurator.maxFileSize = builder.fileSize
            configurator.filePattern = "%d %-5p [%c] %m%n"
            configurator.rootLevel = Level.DEBUG
            configurator.isUseLogCatAppender = builder.useLogCat
            configurator.isUseFileAppender = true
            configurator.isImmediateFlush = false
            configurator.configure()
            configured = true
        }

        /**
         * Switches every file appender to immediate flushing; the line logged afterwards writes
         * out what was buffered before it.
         */
        @JvmStatic
        fun forceFlushToFile() {
            val appenders = Logger.getRootLogger().allAppenders
            while (appenders.hasMoreElements()) {
                (appenders.nextElement() as? WriterAppender)?.immediateFlush = true
            }
            getLogger("ILogger").info("log flushed to file")
        }
    }
}
