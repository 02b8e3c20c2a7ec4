/*
 * Starts one primary join and one join per route, all at once on the manager's dispatcher, then
 * collects every result into one list.
 */
package app.result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.joinInParallel(
    manager: TtsChannelManager,
    routes: List<SpeakerRoute>,
    channel: String,
    primaryRoute: SpeakerRoute
): List<Any> {

    // Every async block begins running when it is created, so awaiting the primary first does not
    // hold back the route joins.
    val primary = async(manager.dispatcher) {
        PrimaryTtsJoin(manager, channel, primaryRoute).invoke()
    }

    val others = mutableListOf<Deferred<Any>>()
    for (route in routes) {
        val deferred = async(manager.dispatcher) {
            SecondaryTtsJoin(manager, channel, route).invoke()
        }
        others.add(deferred)
    }

    // The primary result comes first, followed by the per-route results in order.
    val results = mutableListOf<Any>()
    results.add(primary.await())
    // If routes is empty, the list holds only the primary result; awaitAll rethrows the first
    // failure among the route joins.
    results.addAll(others.awaitAll())
    return results
}
