package com.belvomex.utils

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Gives its implementer a java.util.logging logger named after its class, and the Android-style
 * levels the logging helpers in Logger.kt take.
 */
interface SktLogger {
    val logger: Logger
        get() = Logger.getLogger(javaClass.name)

    val VERBOSE: Level
        get() = Level.FINEST
    val DEBUG: Level
        get() = Level.FINE
    val INFO: Level
        get() = Level.INFO
    val WARN: Level
        get() = Level.WARNING
    val ERROR: Level
        get() = Level.SEVERE
    val WTF: Level
        get() = Level.SEVERE
}
