/*
 * Parses a raw DNS response message into the CNAME targets and IP addresses found in its answer
 * section. parseResponse checks the header, skips the question section, then walks each answer
 * record. It uses readName to decode possibly compressed names and readUnsignedShort for every
 * big-endian 16-bit field. The returned DnsResponse holds the data found plus the truncation flag.
 * Malformed input does not throw; parsing stops early and returns whatever was collected up to
 * that point.
 */
package app.diagnosis2

import app.crypto2.StringFogHolder
import java.net.InetAddress
import java.util.Locale

internal object DnsParser {
    fun parseResponse(
        packet: ByteArray,
        expectedTransactionId: Int,
    ): DnsResponse {
        // The 12-byte header must be present and its ID must match the query's; otherwise an empty
        // response is returned.
        if (packet.size < 12 || readUnsignedShort(packet, 0) != expectedTransactionId) return DnsResponse()

        // Only accept responses (QR bit set) with RCODE 0
        val flags = readUnsignedShort(packet, 2)
        // Example: flags 0x8180 pass, since bit 0x8000 is set and the low four bits are 0, while
        // 0x8183 is rejected.
        if ((flags and 0x8000) == 0 || (flags and 0x0f) != 0) return DnsResponse()
        // The TC bit is passed on so callers can tell that the answer list may be incomplete.
        val truncated = (flags and 0x0200) != 0

        var offset = 12
        val questionCount = readUnsignedShort(packet, 4)
        repeat(questionCount) {
            val question = readName(packet, offset) ?: return DnsResponse(truncated = truncated)
            // Skips the 2-byte QTYPE and 2-byte QCLASS that follow each question name.
            offset = question.nextOffset + 4
            if (offset > packet.size) return DnsResponse(truncated = truncated)
        }

        val cnames = mutableListOf<String>()
        val cnameRecords = mutableMapOf<String, String>()
        val ips = mutableListOf<String>()
        val answerCount = readUnsignedShort(packet, 6)
        repeat(answerCount) {
            val owner = readName(packet, offset) ?: return DnsResponse(cnames, ips, truncated, cnameRecords)
            offset = owner.nextOffset
            // Each record needs 10 fixed bytes after its name: type, class, TTL and RDLENGTH, with
            // RDLENGTH at offset + 8.
            if (offset + 10 > packet.size) return DnsResponse(cnames, ips, truncated, cnameRecords)
            val type = readUnsignedShort(packet, offset)
            val rdLength = readUnsignedShort(packet, offset + 8)
            offset += 10
            if (offset + rdLength > packet.size) return DnsResponse(cnames, ips, truncated, cnameRecords)
            when (type) {
                TYPE_CNAME -> readName(packet, offset)?.value
                    ?.takeIf { it.isNotBlank() }
                    ?.also {
                        cnames.add(it)
                        // The key is the owner name trimmed, stripped of trailing dots and
                        // lowercased, so lookups ignore case; a repeated owner keeps the last
                        // target.
                        cnameRecords[owner.value.trim().trimEnd('.').lowercase(Locale.ROOT)] = it
                    }

                TYPE_A,
                TYPE_AAAA,
                -> runCatching { InetAddress.getByAddress(packet.copyOfRange(offset, offset + rdLength)).hostAddress }
                    .getOrNull()
                    ?.let(ips::add)
            }
            // Advancing by RDLENGTH also skips records of any other type.
            offset += rdLength
        }
        // Duplicates are removed, and the first-seen order is kept.
        return DnsResponse(cnames.distinct(), ips.distinct(), truncated, cnameRecords)
    }

    // Reads a possibly compressed domain name; nextOffset is the position right after the name
    // in the original record, not after any pointer target.
    fun readName(
        packet: ByteArray,
        start: Int,
    ): DnsName? {
        val labels = mutableListOf<String>()
        var offset = start
        var nextOffset = start
        var jumped = false
        var hops = 0
        // hops caps the loop at 32 steps, counting labels and pointers alike, so a pointer cycle
        // ends in null.
        while (offset < packet.size && hops++ < 32) {
            val length = packet[offset].toInt() and 0xff
            when {
                length == 0 -> {
                    if (!jumped) nextOffset = offset + 1
                    // Labels are joined with a separator that StringFogHolder returns.
                    return DnsName(
                        labels.joinToString(
                            StringFogHolder.impl.decrypt(
                                byteArrayOf(-97),
                                byteArrayOf(-79, 67, -57, 99, 0, -57, -125, -86),
                            ),
                        ),
                        nextOffset,
                    )
                }
                (length and 0xc0) == 0xc0 -> {
                    if (offset + 1 >= packet.size) return null
                    // Example: bytes 0xC0 0x0C give pointer 12, the first name after the header.
                    val pointer = ((length and 0x3f) shl 8) or (packet[offset + 1].toInt() and 0xff)
                    if (pointer >= packet.size) return null
                    // Only the first pointer sets nextOffset, two bytes past it, because the
                    // name's encoding in the record ends there.
                    if (!jumped) nextOffset = offset + 2
                    offset = pointer
                    jumped = true
                }
                // Lengths 64 to 191, whose top bits are 01 or 10, are neither labels nor pointers,
                // so the name fails.
                length > 63 -> return null
                else -> {
                    if (offset + 1 + length > packet.size) return null
                    // Label bytes are decoded as UTF-8.
                    labels.add(packet.decodeToString(offset + 1, offset + 1 + length))
                    offset += length + 1
                    if (!jumped) nextOffset = offset
                }
            }
        }
        return null
    }

    /**
     * Reads a big-endian 16-bit value; for example, bytes 0x12 0x34 give 4660. The caller must
     * make sure offset + 1 is in bounds.
     */
    fun readUnsignedShort(
        bytes: ByteArray,
        offset: Int,
    ): Int = ((bytes[offset].toInt() and 0xff) shl 8) or
        (bytes[offset + 1].toInt() and 0xff)

    data class DnsName(
        val value: String,
        val nextOffset: Int,
    ) {
        override fun toString(): String = "Name(value=$value, nextOffset=$nextOffset)"
    }

    data class DnsResponse(
        val cnameTargets: List<String> = emptyList(),
        val ipAddresses: List<String> = emptyList(),
        val truncated: Boolean = false,
        val cnameRecords: Map<String, String> = emptyMap(),
    ) {
        override fun toString(): String =
            "Response(cnameTargets=$cnameTargets, ipAddresses=$ipAddresses, truncated=$truncated, cnameRecords=$cnameRecords)"
    }

    /**
     * These are the standard DNS record type codes; every other type is skipped.
     */
    const val TYPE_A = 1
    const val TYPE_CNAME = 5
    const val TYPE_AAAA = 28
}
