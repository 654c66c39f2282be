package fm.backtracks.analytics.android.log

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import fm.backtracks.analytics.android.log.LogWriter.LogLevel

/**
 * A class that handles logging messages to Logcat with a supplied or default tag.
 */
class DebugLogWriter(
    context: Context,
    /**
     * The default TAG that will be used to log messages if [log] is used without overriding
     * the TAG in the arguments.
     */
    override val tag: String?,
    /**
     * Whether the [Logger] forwards messages to this LogWriter.
     * Defaults to true when the application is debuggable.
     */
    override val enabled: Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
) : LogWriter {

    /**
     * Logs a message to Logcat with the default tag provided during initialization.
     * @param message The string to log.
     * @param logLevel The level of the message to debug, or Error.
     * @param error An optional Throwable, to display error information on the console.
     */
    override fun log(
        message: String,
        logLevel: LogLevel,
        error: Throwable?,
    ) {
        // A null default tag becomes an empty string, which the tagged overload then turns back
        // into a null Logcat tag.
        log(tag ?: "", message, logLevel, error)
    }

    /**
     * Logs a message to Logcat with the supplied log tag.
     * @param tag The tag, that will be displayed with the log message.
     * @param message The string to log.
     * @param logLevel The level of the message to debug, or Error.
     * @param error An optional Throwable, to display error information on the console.
     */
    override fun log(
        tag: String,
        message: String,
        logLevel: LogLevel,
        error: Throwable?,
    ) {
        // An empty tag goes to Logcat as null rather than as an empty string, so both overloads
        // treat "no tag" the same way.
        val tagToLog = if (tag.isEmpty()) null else tag
        when (logLevel) {
            // Each level maps to the matching Logcat priority; a null error logs the message
            // alone.
            LogLevel.Debug -> Log.d(tagToLog, message, error)
            LogLevel.Info -> Log.i(tagToLog, message, error)
            LogLevel.Warning -> Log.w(tagToLog, message, error)
            LogLevel.Error -> Log.e(tagToLog, message, error)
        }
    }
}
