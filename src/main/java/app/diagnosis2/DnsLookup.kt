/*
 * Resolves a host name to its IP addresses and CNAME chain and measures how long that took. On
 * Android Q and later it builds three raw DNS queries (AAAA, A and CNAME), sends them concurrently
 * through the platform DnsResolver, waits for each callback in a suspending call, and merges the
 * parsed answers. Older versions use InetAddress instead and report the CNAME result as
 * UNSUPPORTED. Each status is OK when data was found; otherwise it is the first query failure, or
 * NO_DATA if no query failed.
 */
package app.diagnosis2

import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

object DnsLookup {
    /**
     * The failure field is set when the query errored or returned a nonzero rcode; in those cases
     * packet is null.
     */
    internal data class QueryResult(
        val packet: DnsParser.DnsResponse?,
        val failure: DnsStatus?,
    )

    private val random = SecureRandom()
    /**
     * Runs each command on the calling thread, so resolver callbacks need no thread hop before
     * resuming the coroutine.
     */
    private val directExecutor = Executor { command -> command.run() }

    /**
     * Sends a raw DNS query through Android's resolver and waits for one callback.
     */
    internal suspend fun queryDns(host: String, queryType: Int): QueryResult =
        suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal()
            // Random 16-bit transaction id (0..65535), also handed to the parser along with the
            // answer.
            val requestId = random.nextInt(0x1_0000)
            val request = buildList {
                // Header: id, recursion desired, one question, no other records.
                add((requestId ushr 8).toByte())
                add(requestId.toByte())
                // Flags byte 0x01 sets only the recursion-desired bit.
                add(1.toByte())
                add(0.toByte())
                add(0.toByte())
                // QDCOUNT is 1, written big-endian as 0x00 0x01.
                add(1.toByte())
                // ANCOUNT, NSCOUNT and ARCOUNT are all zero.
                repeat(6) { add(0.toByte()) }
                // Question name as length-prefixed labels.
                for (label in host.split('.').filter { it.isNotEmpty() }) {
                    add(label.length.toByte())
                    addAll(label.encodeToByteArray().toList())
                }
                // Zero-length root label ends the name.
                add(0.toByte())
                // Query type, then class IN.
                add((queryType ushr 8).toByte())
                add(queryType.toByte())
                add(0.toByte())
                add(1.toByte())
            }.toByteArray()

            // The callback runs directly on the resolver's thread.
            DnsResolver.getInstance().rawQuery(
                null,
                request,
                0,
                directExecutor,
                cancellationSignal,
                object : DnsResolver.Callback<ByteArray> {
                    override fun onAnswer(answer: ByteArray, rcode: Int) {
                        // Skips the resume if the coroutine was already cancelled.
                        if (continuation.isActive) {
                            val packet = DnsParser.parseResponse(answer, requestId)
                            continuation.resume(
                                when {
                                    // Any nonzero rcode, such as 3 for a missing name, discards
                                    // the parsed packet and reports FAILED.
                                    rcode == 0 -> QueryResult(
                                        packet = packet,
                                        failure = null,
                                    )
                                    else -> QueryResult(
                                        packet = null,
                                        failure = DnsStatus.FAILED,
                                    )
                                }
                            )
                        }
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        if (continuation.isActive) {
                            continuation.resume(
                                QueryResult(
                                    packet = null,
                                    failure = DnsStatus.FAILED,
                                )
                            )
                        }
                    }
                }
            )
            // Cancelling the coroutine also cancels the pending resolver query.
            continuation.invokeOnCancellation {
                cancellationSignal.cancel()
            }
        }

    /**
     * " Example.COM. " becomes "example.com", so CNAME keys and targets compare consistently.
     */
    private fun normalizeHost(value: String): String = value.trim().trimEnd('.').lowercase()

    suspend fun resolve(host: String): StartupDnsResolution {
        val startedAt = System.currentTimeMillis()
        // DnsResolver needs API 29, so older devices fall back to the system lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Any lookup exception yields an empty list, which is then reported as FAILED.
            val addresses = runCatching {
                InetAddress.getAllByName(host)
                    .mapNotNull { it.hostAddress }
                    .distinct()
            }.getOrDefault(emptyList())
            return StartupDnsResolution(
                ips = addresses,
                cnameChain = emptyList(),
                ipStatus = if (addresses.isEmpty()) DnsStatus.FAILED else DnsStatus.OK,
                cnameStatus = DnsStatus.UNSUPPORTED,
                elapsedMillis = System.currentTimeMillis() - startedAt,
            )
        }

        // awaitAll keeps the AAAA, A, CNAME order, and that order decides which failure is
        // reported below.
        val queryResults = coroutineScope {
            listOf(
                async { queryDns(host, DnsParser.TYPE_AAAA) },
                async { queryDns(host, DnsParser.TYPE_A) },
                async { queryDns(host, DnsParser.TYPE_CNAME) },
            ).awaitAll()
        }
        val responses = queryResults.mapNotNull { it.packet }
        val addresses = responses.flatMap { it.ipAddresses }.distinct()
        // If two responses give the same name, associate keeps the later one.
        val cnameMap = responses
            .flatMap { it.cnameRecords.entries }
            .associate { (name, target) -> name to target }

        val chain = mutableListOf<String>()
        val visited = mutableSetOf(normalizeHost(host))
        var current = normalizeHost(host)
        // The 16-step cap and the visited set both end the walk; a→b→a stops after adding b.
        while (chain.size < 16) {
            val target = cnameMap[current] ?: break
            val normalized = normalizeHost(target)
            if (normalized.isBlank() || !visited.add(normalized)) break
            // The chain keeps each target as returned, not in its normalized form.
            chain += target
            current = normalized
        }

        return StartupDnsResolution(
            ips = addresses,
            cnameChain = chain,
            ipStatus = if (addresses.isNotEmpty()) {
                DnsStatus.OK
            } else {
                queryResults.firstNotNullOfOrNull { it.failure } ?: DnsStatus.NO_DATA
            },
            cnameStatus = if (chain.isNotEmpty()) {
                DnsStatus.OK
            } else {
                queryResults.firstNotNullOfOrNull { it.failure } ?: DnsStatus.NO_DATA
            },
            elapsedMillis = System.currentTimeMillis() - startedAt,
        )
    }
}
