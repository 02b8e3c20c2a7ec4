package app.cleanup

/**
 * Where [LogFilter.classify] sends a workflow line.
 */
enum class FilterResult {
    /** Not written to the workflow directory (SDK log only or nowhere). */
    DROP,
    /** Written to the workflow log. */
    MASKED,
    /** Written to the network status log. */
    KEEP
}
