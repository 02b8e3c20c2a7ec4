package app.diagnosis2

/**
 * Результат стартового DNS-резолва.
 */
data class StartupDnsResolution(
    val ips: List<String>,
    val cnameChain: List<String>,
    val ipStatus: DnsStatus,
    val cnameStatus: DnsStatus,
    val elapsedMillis: Long
)
