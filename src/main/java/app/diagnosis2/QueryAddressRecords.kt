/*
 * Queries the A and AAAA records of host concurrently, then awaits both, returning results in
 * that order.
 */
package app.diagnosis2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.queryAddressRecords(host: String) =
	listOf(DnsParser.TYPE_A, DnsParser.TYPE_AAAA).map { recordType ->
		async {
			DnsLookup.queryDns(host, recordType)
		}
	}.map { it.await() }
