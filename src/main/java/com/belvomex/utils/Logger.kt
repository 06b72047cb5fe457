package com.belvomex.utils

import java.io.PrintWriter
import java.io.StringWriter
import java.util.logging.Level
import kotlin.reflect.KClass

/**
 * Log a debug message with an optional exception.
 */
inline fun SktLogger.debug(o: Any?, e: Throwable? = null) {
    // A null message is logged as the text "null", not skipped.
    if (logger.isLoggable(DEBUG)) {

        if (e != null) {

            logger.log(DEBUG, o?.toString()
                    ?: "null", e)

        } else {

            logger.log(DEBUG, o?.toString()
                    ?: "null")

        }

    }

}

/**
 * The lambda runs only when DEBUG is loggable, so building the message costs nothing when it is
 * filtered out.
 */
inline fun SktLogger.debug(message: () -> Any?) {
    if (logger.isLoggable(DEBUG)) {

        logger.log(DEBUG, message()?.toString()
                ?: "null")

    }

}

inline fun SktLogger.error(message: () -> Any?) {
    if (logger.isLoggable(ERROR)) {

        logger.log(ERROR, message()?.toString()
                ?: "null")

    }

}

/**
 * Log an error message with an optional exception.
 */
inline fun SktLogger.error(o: Any?, e: Throwable? = null) {
    if (logger.isLoggable(ERROR)) {

        if (e != null) {

            logger.log(ERROR, o?.toString()
                    ?: "null", e)

        } else {

            logger.log(ERROR, o?.toString()
                    ?: "null")

        }

    }

}

/**
 * Return the stack trace of this throwable as a string.
 *
 * @return the stack trace of this throwable as a string.
 */
inline val Throwable.stackTraceString: String
    get() {
        // Captures the full trace, including causes, as one string instead of writing it to
        // stderr.
        val writer = StringWriter()
        printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

/**
 * Return an appropriate logger tag (limit of 23 characters) for the
 * given class.
 */
private fun getTag(c: Class<*>): String {
    val tag = c.simpleName
    return if (tag.length > 23) {
        tag.substring(0, 23)
    } else tag
}

inline fun SktLogger.info(message: () -> Any?) {
    if (logger.isLoggable(INFO)) {

        logger.log(INFO, message()?.toString()
                ?: "null")

    }

}

/**
 * Log an info message with an optional exception.
 */
inline fun SktLogger.info(o: Any?, e: Throwable? = null) {
    if (logger.isLoggable(INFO)) {

        if (e != null) {

            logger.log(INFO, o?.toString()
                    ?: "null", e)

        } else {

            logger.log(INFO, o?.toString()
                    ?: "null")

        }

    }

}

inline fun SktLogger.verbose(message: () -> Any?) {
    if (logger.isLoggable(VERBOSE)) {

        logger.log(VERBOSE, message()?.toString()
                ?: "null")

    }

}

/**
 * Unlike the other levels, verbose and warn with an object are not inline and share the private
 * log helper.
 */
fun SktLogger.verbose(o: Any?, e: Throwable? = null) = log(this, o, e, VERBOSE)

private inline fun log(logger: SktLogger, o: Any?, e: Throwable?, level: Level) {
    if (logger.logger.isLoggable(level)) {

        if (e != null) {

            logger.logger.log(level, o?.toString()
                    ?: "null", e)

        } else {

            logger.logger.log(level, o?.toString()
                    ?: "null")

        }

    }

}

inline fun SktLogger.warn(message: () -> Any?) {
    if (logger.isLoggable(WARN)) {

        logger.log(WARN, message()?.toString()
                ?: "null")

    }

}

fun SktLogger.warn(o: Any?, e: Throwable? = null) = log(this, o, e, WARN)

/**
 * Log a what a terrible failure message with an optional exception.
 */
inline fun SktLogger.wtf(o: Any?, e: Throwable? = null) {
    // There is no isLoggable check here, so WTF messages always go to the logger, which still
    // applies its own level filter.
    if (e != null) {

        logger.log(WTF, o?.toString()
                ?: "null", e)

    } else {

        logger.log(WTF, o?.toString()
                ?: "null")

    }

}

/** Create an instance of [SktLogger] for the given class. */
inline fun SktLogger(clazz: KClass<*>) =
        SktLogger(clazz.java)

/** Create an instance of [SktLogger] for the given object's type. */
inline fun SktLogger(obj: Any) =
        SktLogger(obj.javaClass)

inline fun SktLogger(clazz: Class<*>): SktLogger =
        object : SktLogger {
            override val logger: java.util.logging.Logger = java.util.logging.Logger.getLogger(clazz.name)
        }
