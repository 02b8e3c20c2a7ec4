/*
 * Builds a six-line DNS report from a StartupDnsResolution, a domain, an optional subdomain and a
 * device time zone. Both public formatters delegate to buildLines and join its lines with
 * newlines. They differ only in the prefixes they pass: formatReport passes empty strings, and
 * formatPlainReport decrypts its prefixes through StringFogHolder. A missing IP list, an empty
 * CNAME chain or a blank subdomain falls back to DEFAULT_VALUE, which is decrypted once when the
 * companion initialises. The time zone offset is the one in effect at the moment of the call, so
 * daylight saving changes show up.
 */
package app.diagnosis2

import app.crypto2.StringFogHolder
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Формирует текст внутреннего DNS отчёта.
 */
class DnsDiagnostics private constructor() {

    companion object {
        // Заглушка для пустых значений.
        val DEFAULT_VALUE: String = StringFogHolder.impl.decrypt(
            byteArrayOf(121, 68, -26, -58, -67, 40, 23, -87, 91, 74, -16, -118, -71),
            byteArrayOf(55, 43, -110, -26, -36, 94, 118, -64)
        )
        private val instance = DnsDiagnostics()

        // Формирует отчёт без префиксов строк.
        fun formatReport(
            domain: String,
            subdomain: String?,
            resolution: StartupDnsResolution,
            zone: TimeZone
        ): String {
            // With empty prefixes each line starts directly with its label, for example "Current
            // domain: example.com".
            return buildLines(domain, subdomain, resolution, zone, "", "")
                .joinToString("\n")
        }

        // Формирует отчёт с префиксами строк из зашифрованных констант.
        fun formatPlainReport(
            domain: String,
            subdomain: String?,
            resolution: StartupDnsResolution,
            zone: TimeZone
        ): String {
            // Both prefixes are decrypted again on every call rather than cached in the companion.
            val domainPrefix = StringFogHolder.impl.decrypt(
                byteArrayOf(),
                byteArrayOf(-93, 3, -71, 63, -100, 71, 15, -102)
            )
            val ipPrefix = StringFogHolder.impl.decrypt(
                byteArrayOf(),
                byteArrayOf(-48, -90, -66, -39, -125, -114, 65, -51)
            )
            // buildLines puts domainPrefix on the first five lines and ipPrefix only on the time
            // zone line.
            return buildLines(domain, subdomain, resolution, zone, domainPrefix, ipPrefix)
                .joinToString("\n")
        }

        /**
         * Собирает строки отчёта: домен, поддомен, IP, CNAME, резолвер и таймзона устройства.
         */
        fun buildLines(
            domain: String,
            subdomain: String?,
            resolution: StartupDnsResolution,
            zone: TimeZone,
            domainPrefix: String,
            ipPrefix: String
        ): List<String> {
            // Берём IP или используем заглушку.
            val ips = resolution.ips.distinct().joinToString().ifBlank { DEFAULT_VALUE }
            // Цепочка CNAME, начиная с домена.
            val cname = resolution.cnameChain
                .takeIf { it.isNotEmpty() }
                ?.let { chain ->
                    (listOf(domain) + chain).joinToString(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(53, 68, 1, 116),
                            byteArrayOf(21, 105, 63, 84, -48, 33, 14, -67)
                        )
                    )
                }
                ?: DEFAULT_VALUE
            // Строка текущего домена.
            val currentDomain = "${domainPrefix}Current domain: $domain"
            // Поддомен или заглушка.
            val effectiveSubdomain = subdomain
                ?.takeIf { it.isNotBlank() }
                ?: DEFAULT_VALUE
            val subdomain = "${domainPrefix}Subdomain: $effectiveSubdomain"
            // Строка IP.
            val domainIps = "$domainPrefix$ips"
            // Строка CNAME.
            val cnameReport = "${domainPrefix}CNAME: $cname"
            // Строка резолвера.
            val resolverReport = "${domainPrefix}Resolver: system"
            // Идентификатор таймзоны устройства.
            val zoneName = zone.id
            // Смещение таймзоны от GMT в минутах.
            val offsetMinutes = zone.getOffset(System.currentTimeMillis()) / 60000
            // Назначаем нужный знак
            val sign = if (offsetMinutes >= 0) '+' else '-'
            // Абсолютное смещение переводим в часы и минуты.
            val absMinutes = abs(offsetMinutes)
            // For an offset of minus three and a half hours, getOffset returns -12600000 ms. That
            // gives -210 minutes, sign '-', absMinutes 210, 3 hours and 30 minutes.
            val offsetHours = absMinutes / 60
            val offsetMinutesOnly = absMinutes % 60
            // The pattern is decrypted at runtime and receives the sign as a Char, then the hours,
            // then the minutes. Locale.US keeps the digits ASCII whatever the device locale.
            val gmtLabel = String.format(
                Locale.US,
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-113, 0, 8, 12, -106, -93, -56, 45, -66, 110, 110, 25, -41, -30),
                    byteArrayOf(-38, 84, 75, 41, -27, -122, -8, 31)
                ),
                sign,
                offsetHours,
                offsetMinutesOnly
            )
            // zone.id is the raw identifier, such as Europe/Berlin. This is the last of the six
            // returned lines.
            val deviceTimeZone = "${ipPrefix}Device timezone: $zoneName ($gmtLabel)"

            // Формируем отчёт
            return listOf(
                currentDomain,
                subdomain,
                domainIps,
                cnameReport,
                resolverReport,
                deviceTimeZone
            )
        }
    }
}
