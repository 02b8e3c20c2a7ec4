package app.diagnosis2

/**
 * Outcome of one part (addresses or CNAME chain) of a startup DNS resolution.
 */
enum class DnsStatus {
    /** Records were found, or a literal address needed no lookup. */
    OK,
    /** The resolver answered with an error or failed. */
    FAILED,
    /** The resolver answered without such records. */
    NO_DATA,
    /** The lookup path cannot tell (CNAME before API 29). */
    UNSUPPORTED,
    /** No answer within the probe's time limit. */
    TIMEOUT,
    /** Not looked up. */
    SKIPPED
}
