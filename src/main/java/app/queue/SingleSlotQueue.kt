/*
 * Holds at most one pending value at a time, tagged with a CacheKey, and tells each submitter
 * whether a worker must be started to drain it. A submit with the current key overwrites the
 * pending value and keeps the same Ticket. A submit with any other key replaces the slot and
 * issues a new Ticket. A worker holding a Ticket alternates take and hasPendingFor until the
 * latter returns false. That also clears workerScheduled, so the next submit asks for a worker
 * again. All state is guarded by one lock.
 */
package app.queue

class SingleSlotQueue {

    /**
     * Ticket is not a data class, so the ticket checks compare identity, and a ticket from a
     * replaced slot never matches again.
     */
    class Ticket(id: Long, val key: CacheKey)

    data class Submission(
        val ticket: Ticket,
        val needsWorker: Boolean // 是否需要启动Worker
    )

    private data class Slot(
        val ticket: Ticket,
        var revision: Long,
        var pending: Any?,// 只保存最新的PendingSegment，旧的可以丢弃
        var workerScheduled: Boolean
    )

    private val lock = Any()
    private var slot: Slot? = null// 单槽位
    private var ticketCounter = 0L  // 单调递增的Ticket ID，保证唯一性和顺序性

    fun submit(pending: Any?, key: CacheKey, revision: Long): Submission =
        synchronized(lock) {
            val current = slot
            if (current != null && current.ticket.key == key) {
                // 同key的slot已存在：更新pending并确保Worker已启动
                current.pending = pending
                current.revision = revision
                val wasScheduled = current.workerScheduled
                current.workerScheduled = true
                // Example: if a worker is already running, wasScheduled is true and needsWorker is
                // false.
                Submission(ticket = current.ticket, needsWorker = !wasScheduled)
            } else {
                // 新key：重新创建slot
                val ticket = Ticket(id = ++ticketCounter, key = key)
                // Any pending value under the old key is dropped along with its slot.
                slot = Slot(ticket = ticket, revision = revision, pending = pending, workerScheduled = true)
                Submission(ticket = ticket, needsWorker = true)
            }
        }

    fun take(ticket: Ticket): Any? = synchronized(lock) {
        val current = slot ?: return null
        if (current.ticket != ticket) return null
        val value = current.pending
        current.pending = null  // 清空，避免重复处理
        return value
    }

    // 检查是否有待处理的pending，如果没有则重置workerScheduled（表示Worker可以停止了）
    fun hasPendingFor(ticket: Ticket): Boolean = synchronized(lock) {
        val current = slot ?: return false
        if (current.ticket != ticket) return false
        if (current.pending != null) return true
        // This check and reset happen under the same lock as submit, so a value can never be left
        // behind with no worker scheduled.
        current.workerScheduled = false
        return false
    }

    fun isCurrent(ticket: Ticket): Boolean = synchronized(lock) { slot?.ticket == ticket }// 判断当前的ticket是否是最新的

    fun evict(key: CacheKey) {
        synchronized(lock) {
            if (slot?.ticket?.key == key) slot = null
        }
    }

    fun clear() {
        synchronized(lock) { slot = null }
    }
}
