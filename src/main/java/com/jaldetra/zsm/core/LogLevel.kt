package com.jaldetra.zsm.core

/**
 * Log levels with their numeric values
 */
enum class LogLevel(val value: Int) {
    /** Very detailed information for debugging */
    TRACE(-1), //< Trace level (most verbose)
    /** Detailed debugging information */
    DEBUG(0), //< Debug level
    /** General information messages */
    INFO(1), //< Info level
    /** Warning messages for potentially harmful situations */
    WARN(2), //< Warning level
    /** Error messages for serious problems */
    ERROR(3), //< Error level
    /** Fatal messages for very severe error events */
    FATAL(4); //< Fatal level (most severe)

    companion object {
        /**
         * Safely convert a string to LogLevel, returning a default value if conversion fails
         * 
         * @param name The string name of the log level (case-insensitive)
         * @param default The default level to return if conversion fails (defaults to DEBUG)
         * @return The matching LogLevel or the default value
         */
        fun fromStringOrDefault(name: String?, default: LogLevel = DEBUG): LogLevel {
            return try {
                // Matching is case-insensitive, so "warn" and "Warn" both give WARN. A null name,
                // or a name that matches no level, such as "VERBOSE", falls through to the
                // default.
                name?.uppercase()?.let { normalizedName ->
                    values().find { it.name == normalizedName }
                } ?: default
            } catch (e: Exception) {
                // Any exception during lookup also yields the default, so this method never
                // throws.
                default
            }
        }
    }
}
