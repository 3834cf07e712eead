/*
 * Settings for ILogger.init: whether to log to logcat, and the folder, name and size of the log file.
 */
package com.dalvatra.lib.log

import java.io.File

class Log4jConfigure {

    class Builder private constructor() {
        internal var useLogCat = true
        internal var fileFolder = ""
        internal var fileName = "log"
        internal var fileSize = 1024L * 1024

        fun useLogCat(useLogCat: Boolean) = apply { this.useLogCat = useLogCat }

        fun fileFolder(fileFolder: String) = apply { this.fileFolder = fileFolder }

        fun fileName(fileName: String) = apply { this.fileName = fileName }

        fun fileSize(fileSize: Long) = apply { this.fileSize = fileSize }

        internal fun filePath(): String = File(fileFolder, fileName).absolutePath

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }
}
