/*
 * Forwards each logging call and query to a swappable delegate, so callers keep one fixed object;
 * with no delegate, messages are dropped and both checks return false.
 */
package app.privacy

/**
 * 日志转发器：把调用转发给 delegate，未设置 delegate 时忽略调用。
 */
object LogForwarder : DiagnosisLogger {
    /**
     * Volatile so a delegate set on one thread is seen by logging calls on other threads.
     */
    @Volatile
    var delegate: DiagnosisLogger? = null

    override fun debug(tag: String, message: String) {
        delegate?.debug(tag, message)
    }

    override fun info(tag: String, message: String) {
        delegate?.info(tag, message)
    }

    override fun warn(tag: String, message: String) {
        delegate?.warn(tag, message)
    }

    override fun error(tag: String, message: String) {
        delegate?.error(tag, message)
    }

    override fun isEnabled(): Boolean {
        return delegate?.isEnabled() ?: false
    }

    override fun isLoggable(): Boolean {
        return delegate?.isLoggable() ?: false
    }

    override fun logNetwork(message: String) {
        delegate?.logNetwork(message)
    }
}
