/*
 * Builds DNS response packets by hand and checks DnsParser. A matching answer yields CNAME targets
 * and A/AAAA addresses and reports the truncation flag. A wrong id, an error code, a query, a cut
 * answer or a pointer loop yields no data.
 */
package app.diagnosis2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** DNS answers are parsed from packets built here; nothing is looked up. */
class DnsParserTest {
    /**
     * Writes a value as a big-endian 16-bit field.
     */
    private fun u16(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
    /**
     * A one-label name: a length byte, the label bytes, then a terminating zero.
     */
    private fun name(label: String) = byteArrayOf(label.length.toByte()) + label.toByteArray() + 0
    /**
     * A resource record: owner name, type, class 1, TTL 60, data length, then data.
     */
    private fun record(owner: ByteArray, type: Int, data: ByteArray) =
        owner + u16(type) + u16(1) + byteArrayOf(0, 0, 0, 60) + u16(data.size) + data

    // Question "host" at offset 12; answers: host CNAME alias (owner by pointer), alias A, alias AAAA.
    private fun packet(id: Int = 0x1234, flags: Int = 0x8180): ByteArray {
        val header = u16(id) + u16(flags) + u16(1) + u16(3) + u16(0) + u16(0)
        val question = name("host") + u16(1) + u16(1)
        val cname = record(byteArrayOf(0xC0.toByte(), 12), 5, name("alias"))
        // The name alias is 7 bytes (length byte, 5 letters, zero) and ends the CNAME record, so
        // this offset points back at it for the later records.
        val aliasOffset = header.size + question.size + cname.size - 7
        val alias = byteArrayOf(0xC0.toByte(), aliasOffset.toByte())
        // The AAAA data is 15 zero bytes followed by 1, which prints as 0:0:0:0:0:0:0:1.
        return header + question + cname + record(alias, 1, byteArrayOf(10, 0, 0, 1)) +
            record(alias, 28, ByteArray(15) + 1)
    }

    @Test
    fun answersGiveCnameTargetsAndAddresses() {
        val response = DnsParser.parseResponse(packet(), 0x1234)
        assertEquals(listOf("alias"), response.cnameTargets)
        assertEquals(mapOf("host" to "alias"), response.cnameRecords)
        assertEquals(listOf("10.0.0.1", "0:0:0:0:0:0:0:1"), response.ipAddresses)
        assertEquals(false, response.truncated)
        // Flags 0x8380 add the TC bit to 0x8180.
        assertTrue(DnsParser.parseResponse(packet(flags = 0x8380), 0x1234).truncated)
    }

    @Test
    fun foreignIdErrorCodeQueryCutAnswerAndPointerLoopGiveNoData() {
        val empty = DnsParser.DnsResponse()
        assertEquals(empty, DnsParser.parseResponse(packet(), 0x4321))
        // 0x8183 carries response code 3, and 0x0100 lacks the response bit; both give the empty
        // result.
        assertEquals(empty, DnsParser.parseResponse(packet(flags = 0x8183), 0x1234))
        assertEquals(empty, DnsParser.parseResponse(packet(flags = 0x0100), 0x1234))
        val full = packet()
        // Dropping the last 4 bytes cuts the AAAA record short, so only the A address survives.
        val cut = DnsParser.parseResponse(full.copyOf(full.size - 4), 0x1234)
        assertEquals(listOf("10.0.0.1"), cut.ipAddresses)
        // A pointer at offset 12 that points to itself makes readName return null instead of
        // looping.
        assertNull(DnsParser.readName(ByteArray(12) + byteArrayOf(0xC0.toByte(), 12), 12))
    }
}
