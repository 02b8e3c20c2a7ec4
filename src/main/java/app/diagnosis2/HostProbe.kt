/*
 * Extracts the host from a URL and passes two DNS report strings, one from formatReport and one
 * from formatPlainReport, to the callback. A blank or unparsable host yields a fixed pair of
 * decoded messages. A literal IPv4 or IPv6 host yields a synthetic OK result without any lookup.
 * Any other host goes to the supplied probe under a one-second timeout.
 */
package app.diagnosis2

import app.crypto2.StringFogHolder
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.util.TimeZone
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 启动 DNS 诊断探针：从引导候选 URL 中抽取主机，解析其 IP 并生成诊断报告。
 */
internal suspend fun hostProbe(
    onResult: (String, String) -> Unit,
    url: String,
    probe: suspend (String) -> StartupDnsResolution,
) {
    // A parse failure and a URI without a host both become an empty string, so both reach the
    // early return.
    val host = runCatching { URI(url).host.orEmpty() }.getOrDefault("")
    if (host.isBlank()) {
        onResult(
            StringFogHolder.impl.decrypt(
                byteArrayOf(
                    -50, 28, -104, -114, 6, -1, 27, 97, -58, 18, -4, -127, 21, -9, 127, 93,
                    -16, 60, -77, -87, 46, -48, 54, 64, -5, 111, -70, -92, 50, -56, 58, 75,
                    -81, 111, -107, -85, 45, -59, 51, 70, -15, 111, -72, -86, 54, -59, 54, 65,
                ),
                byteArrayOf(-107, 79, -36, -59, 91, -92, 95, 47),
            ),
            StringFogHolder.impl.decrypt(
                byteArrayOf(
                    122, 43, 109, 67, -72, -122, 67, -7, 82, 16, 74, 10, -91, -115, 16, -16,
                    95, 12, 82, 6, -82, -39, 16, -33, 80, 19, 95, 15, -93, -121, 16, -14,
                    81, 8, 95, 10, -92,
                ),
                byteArrayOf(62, 101, 62, 99, -54, -29, 48, -106),
            ),
        )
        return
    }
    // Strips the decoded one-character prefix and suffix only for the literal checks; the reports
    // still receive the original host.
    val ipLiteral = host
        .removePrefix(StringFogHolder.impl.decrypt(byteArrayOf(-86), byteArrayOf(-15, 106, 70, -69, -104, -60, 127, 94)))
        .removeSuffix(StringFogHolder.impl.decrypt(byteArrayOf(7), byteArrayOf(90, -16, -108, 42, -44, 32, -114, -1)))
    // 快速识别字面量 IPv4；IPv6 交给 InetAddress 判断。
    val literal = ipLiteral
        .takeIf {
            it.split('.')
                .takeIf { parts -> parts.size == 4 && parts.all { part ->
                    part.isNotEmpty() && part.all(Char::isDigit) && part.toIntOrNull() in 0..255
                } } != null
        }
        ?: ipLiteral.takeIf { it.contains(':') && runCatching { InetAddress.getByName(it) is Inet6Address }.getOrDefault(false) }
    if (literal != null) {
        // No lookup happens, so the elapsed time is zero and the CNAME status is skipped.
        val resolution = StartupDnsResolution(
            ips = listOf(literal),
            cnameChain = emptyList(),
            ipStatus = DnsStatus.OK,
            cnameStatus = DnsStatus.SKIPPED,
            elapsedMillis = 0L,
        )
        onResult(
            DnsDiagnostics.formatReport(host, null, resolution, TimeZone.getDefault()),
            DnsDiagnostics.formatPlainReport(host, null, resolution, TimeZone.getDefault()),
        )
        return
    }

    val start = System.currentTimeMillis()
    // On expiry the elapsed time is measured from start, so it comes out near 1000 ms.
    val resolution = withTimeoutOrNull(1_000L) { probe(host) } ?: StartupDnsResolution(
        ips = emptyList(),
        cnameChain = emptyList(),
        ipStatus = DnsStatus.TIMEOUT,
        cnameStatus = DnsStatus.TIMEOUT,
        elapsedMillis = System.currentTimeMillis() - start,
    )
    val zone = TimeZone.getDefault()
    // Unlike the literal path, this passes dropLastLabels, so "a.b.example.com" supplies its
    // leading "a" and "b" labels.
    onResult(
        DnsDiagnostics.formatReport(host, host.dropLastLabels(), resolution, zone),
        DnsDiagnostics.formatPlainReport(host, host.dropLastLabels(), resolution, zone),
    )
}
