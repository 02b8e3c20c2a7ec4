/*
 * Runs lookup for page types 1 and 28 concurrently, then awaits both, returning results in that
 * order.
 */
package app.diagnosis2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.fetchAllPages(startsWith: String) =
	listOf(1, 28).map { pageType ->
		async {
			DnsLookup.queryDns(startsWith, pageType)
		}
	}.map { it.await() }
