package fm.backtracks.analytics.android.log

import androidx.annotation.Keep
import fm.backtracks.analytics.android.log.LogWriter.LogLevel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A class that manages and contains an array of log writers, which are available to any class within the SDK
 * who wants to log information to a log writer.
 * log writers can be added to this class, using [addLogWriter].
 */
class Logger private constructor() {
    /**
     * Writers receive each message in the order they were added; addLogWriter keeps out any writer
     * equal to a registered one, so none is called twice. Copied on each change, so a writer can
     * be added or removed while another thread logs.
     */
    private val logWriters = CopyOnWriteArrayList<LogWriter>()

    /**
     * Enables logging messages globally for the library. When false, no [LogWriter] instance,
     * whatever the value of its [LogWriter.enabled], will write any logs.
     */
    internal var loggingEnabled: Boolean = true

    /**
     * Messages below this level are not written.
     */
    internal var logLevel: LogLevel = LogLevel.Debug

    /**
     * Adds a log writer to the [logWriters] array, if that log writer is not already added.
     * @param logWriter An instance of a LogWriter to add to the array.
     * @return A boolean, which specifies if the logWriter was added or not.
     * True means that the logWriter was added,
     * False means that the logWriter was already added.
     */
    fun addLogWriter(logWriter: LogWriter): Boolean {
        // Membership uses equals, so a distinct instance that compares equal to a registered
        // writer counts as already added and is rejected.
        val alreadyExists = logWriters.contains(logWriter)
        if (!alreadyExists) {
            logWriters.add(logWriter)
            return true
        }
        return false
    }

    /**
     * Removes a log writer from the [logWriters] array, if that log writer is already added.
     * @param logWriter An instance of a LogWriter to remove from the array.
     * @return A boolean, which specifies if the logWriter was removed or not.
     * True means that the logWriter was removed,
     * False means that the logWriter was not in the array.
     */
    fun removeLogWriter(logWriter: LogWriter): Boolean {
        // Removes at most one entry, which is enough because addLogWriter never stores duplicates;
        // returns false when nothing matched.
        return logWriters.remove(logWriter)
    }

    /**
     * Remove all log writers from the array of logWriters
     */
    fun removeAllLogWriters() {
        logWriters.clear()
    }

    /**
     * A function that allows developers to send a Debug level message to all log writers.
     * @param message The message to display in the console
     * @param error An optional Throwable, to display error information on the console.
     */
    fun debug(
        message: String,
        error: Throwable? = null,
    ) {
        logToWriters(message, LogLevel.Debug, error)
    }

    /**
     * A function that allows developers to send a Info level message to all log writers.
     * @param message The message to display in the console
     * @param error An optional Throwable, to display error information on the console.
     */
    fun info(
        message: String,
        error: Throwable? = null,
    ) {
        logToWriters(message, LogLevel.Info, error)
    }

    /**
     * A function that allows developers to send a Warning level message to all log writers.
     * @param message The message to display in the console
     * @param error An optional Throwable, to display error information on the console.
     */
    fun warning(
        message: String,
        error: Throwable?,
    ) {
        logToWriters(message, LogLevel.Warning, error)
    }

    /**
     * A function that allows developers to send a Error level message to all log writers.
     * @param message The message to display in the console
     * @param error An optional Throwable, to display error information on the console.
     */
    fun error(
        message: String,
        error: Throwable?,
    ) {
        logToWriters(message, LogLevel.Error, error)
    }

    /**
     * A function that allows developers to send a Debug level message to all log writers
     * with the specified tag
     * @param tag The tag to display for that message
     * @param message The message to display in the console
     * @param error An optional Throwable, to display error information on the console.
     */
    fun debug(
        tag: String,
        message: String,
        error: Throwable? = null,
    ) {
        logToWritersWithTag(tag, message, LogLevel.Debug, error)
    }

    /**
     * A function that allows developers to send a Info level message to all log writers
     * with a specified tag
     * @param tag The tag to display for that message
     * @param message The message to display in the console
     * @param error An optional Throwable, to display error information on the console.
     */
    fun info(
        tag: String,
        message: String,
        error: Throwable? = null,
    ) {
        logToWritersWithTag(tag, message, LogLevel.Info, error)
    }

    /**
     * A function that allows developers to send a Warning level message to all log writers
     * with a specified tag
     * @param tag The tag to display for that message
     * @param message The message to display in the console
     * @param error An optional Throwable, to display error information on the console.
     */
    fun warning(
        tag: String,
        message: String,
        error: Throwable?,
    ) {
        logToWritersWithTag(tag, message, LogLevel.Warning, error)
    }

    /**
     * A function that allows developers to send a Error level message to all log writers
     * with a specified tag
     * @param tag The tag to display for that message
     * @param message The message to display in the console
     * @param error An optional Throwable, to display error information on the console.
     */
    fun error(
        tag: String,
        message: String,
        error: Throwable?,
    ) {
        logToWritersWithTag(tag, message, LogLevel.Error, error)
    }

    /**
     * Untagged path: each writer falls back to its own default tag.
     */
    private fun logToWriters(
        message: String,
        logLevel: LogLevel,
        error: Throwable?,
    ) {
        // Both switches must be on: this global flag first, then each writer's own enabled flag.
        // Turning the global flag off silences every writer without changing their settings, and
        // messages below the global logLevel are not written.
        if (loggingEnabled && logLevel >= this.logLevel) {
            // filter builds a new list, so writers added or removed while this message is being
            // delivered only take effect from the next message.
            val logWriters = logWriters.filter { it.enabled }
            logWriters.forEach { logWriter ->
                logWriter.log(message, logLevel, error)
            }
        }
    }

    /**
     * Tagged path: the caller's tag is handed to each writer's tagged log overload.
     */
    private fun logToWritersWithTag(
        tag: String,
        message: String,
        logLevel: LogLevel,
        error: Throwable?,
    ) {
        if (loggingEnabled && logLevel >= this.logLevel) {
            val logWriters = logWriters.filter { it.enabled }
            logWriters.forEach { logWriter ->
                logWriter.log(tag, message, logLevel, error)
            }
        }
    }

    /**
     * Keep stops code shrinking from removing or renaming the companion, so the instance accessor
     * stays reachable.
     */
    @Keep
    companion object {
        /**
         * The default lazy is synchronized, so only one Logger is ever built, on first access,
         * even when several threads ask at once.
         */
        private val instanceLazy: Lazy<Logger> = lazy { Logger() }

        val instance: Logger get() = instanceLazy.value

        // Kept apart from the instance getter's JVM name
        @JvmName("getLoggerInstance")
        fun getInstance(): Logger = instance
    }
}
