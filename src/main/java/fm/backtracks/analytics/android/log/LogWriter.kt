package fm.backtracks.analytics.android.log

import androidx.annotation.Keep

/**
 * A destination for the messages of [Logger].
 */
interface LogWriter {
    /**
     * The default tag used when a message is logged without one.
     */
    val tag: String?

    /**
     * Whether the [Logger] forwards messages to this LogWriter.
     */
    val enabled: Boolean

    fun log(
        message: String,
        logLevel: LogLevel,
        error: Throwable?,
    )

    fun log(
        tag: String,
        message: String,
        logLevel: LogLevel,
        error: Throwable?,
    )

    /**
     * Levels in rising order of severity; the ordinal is the value a configuration file gives.
     */
    @Keep
    enum class LogLevel {
        Debug,
        Info,
        Warning,
        Error
    }
}
