/*
 * Builds string ids from the clock reading times 1000 plus a counter that restarts on each new
 * reading, under a lock so concurrent callers get distinct counter steps.
 */
package app.translation.channel

class SequenceIdGenerator(
    private val clock: () -> Long = System::currentTimeMillis,
) {

    private val lock = Any()
    private var lastTime = 0L
    private var counter = -1

    fun nextId(): String {
        synchronized(lock) {
            val currentTime = clock()
            if (currentTime == lastTime) {
                counter += 1
            } else {
                lastTime = currentTime
                counter = 0
            }
            // Example: two calls at clock 5 give "5000" then "5001"; a call at clock 6 resets the
            // counter and gives "6000".
            return "${currentTime * 1000 + counter}"
        }
    }
}
