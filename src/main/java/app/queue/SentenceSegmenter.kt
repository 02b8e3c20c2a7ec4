/*
 * Splits a growing, repeatedly resent transcript into segments and passes each to listener with
 * the current source and target languages. Each feedText call carries the full text so far, and
 * cache records what was already emitted, so stripCachedPrefix leaves only the new part to search.
 * A partial segment is emitted only after enough new bytes arrive and a split point is found, and
 * the wait grows after each failed attempt. A final call emits whatever remains and resets cache
 * and threshold for the next sentence.
 */
package app.queue

import android.util.Log
import app.crypto2.StringFogHolder
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

/**
 * 断句切分器。
 *
 * 职责：累积文本，新增字节数达到阈值后按正则匹配位置切分，
 * 通过 listener 下发切分出的段及源/目标语言。
 */
class SentenceSegmenter(
) {

    /**
     * Concatenation of the partial segments emitted for the current sentence; only a final feed
     * clears it.
     */
    private var cache: String = ""
    var listener: SegmentEventSink? = null

    /**
     * Extra bytes added to the base of 30 before a split is attempted; raised by 30 on each failed
     * split and reset to 0 after a split or a final feed.
     */
    private var threshold: Int = 0

    fun setLanguages(fromLang: String, toLang: String) {
        this.sourceLanguage = fromLang
        this.targetLanguage = toLang
    }

    // 源/目标语言（由 setLanguages 设置）
    @Volatile private var sourceLanguage: String = ""
    @Volatile private var targetLanguage: String = ""

    /**
     * 文本喂入接口。
     * @param text 原始文本（内部转为小写）
     * @param isLast 是否整句收尾（true=整句结束段，false=动态填充段）
     *
     * 算法：
     * 1. isLast=true → 剥离 cache 后含字母/数字则作为 final 段下发，并清空 cache、重置阈值；
     * 2. isLast=false → 新增字节数未达 30 + 累积阈值则等待；否则剥离 cache，按正则匹配位置切分，
     *    切不出时累积阈值再加 30。
     */
    fun feedText(text: String, isLast: Boolean) {
        val lower = text.lowercase()
        logDebug("feed: text=\"$lower\" isLast=$isLast cache=\"$cache\"")

        if (isLast) {
            // 整句收尾段：剥离 cache 后，不含字母/数字的剩余文本不下发
            val remainText = stripCachedPrefix(lower, cache)
            var hasMeaningful = false
            for (i in remainText.indices) {
                if (remainText[i].isLetterOrDigit()) { hasMeaningful = true; break }
            }
            if (hasMeaningful) {
                logDebug("segment [final]: \"$remainText\"")
                listener?.onSegment(remainText, true, sourceLanguage, targetLanguage)
            } else {
                logDebug("segment [final]: no meaningful remainText, text=\"$lower\" cache=\"$cache\" — skipped")
            }
            // Both are reset even when nothing was emitted, so the next call starts a new
            // sentence.
            cache = ""
            threshold = 0
            return
        }

        // Lengths are UTF-8 bytes, so non-ASCII characters count as several. Growth is the full
        // text minus what was already emitted: 40 bytes of text with a 12-byte cache gives 28,
        // which waits while threshold is 0 (28 < 30).
        val textBytes = lower.toByteArray().size
        val cacheBytes = cache.toByteArray().size
        val growth = textBytes - cacheBytes
        if (growth < 30 + threshold) {
            logDebug("feed: below threshold ($growth < ${30 + threshold}), waiting")
            return
        }

        val remainText = stripCachedPrefix(lower, cache)
        // Takes the end of the last primary match, so the segment runs up to the last split point
        // in the remainder; -1 means no match.
        val matchEnd = primarySplitRegex.findAll(remainText).let { iter ->
            var last = -1
            var count = 0
            for (m in iter) { last = m.range.last + 1; count++ }
            if (count > 0) last else -1
        }
        var splitPos = matchEnd

        // No primary match, or one ending at position 0, falls back to the secondary pattern.
        if (splitPos <= 0) {
            val puncs = secondarySplitRegex.findAll(remainText).toList()
            if (puncs.size >= 2) {
                // Cuts after the second-to-last secondary match and keeps the last piece unsent.
                // The cut is rejected if the pieces average 15 bytes or less by integer division:
                // with 3 matches, a 28-byte part gives 28 / 2 = 14 and is rejected, while 40 bytes
                // give 20 and are accepted.
                splitPos = puncs[puncs.size - 2].range.last + 1
                val part = remainText.substring(0, splitPos)
                val partAvgBytes = part.toByteArray().size / (puncs.size - 1)
                if (partAvgBytes <= 15) splitPos = -1
            } else {
                splitPos = -1
            }
        }

        // After one failure the next attempt needs 60 new bytes, after two it needs 90.
        if (splitPos <= 0) {
            threshold += 30
            logDebug("feed: no punctuation in \"$remainText\", additionStep=$threshold")
            return
        }

        val segment = remainText.substring(0, splitPos)
        var hasMeaningful = false
        for (i in segment.indices) {
            if (segment[i].isLetterOrDigit()) { hasMeaningful = true; break }
        }
        // The reset also happens for a punctuation-only segment, which is not added to cache and
        // so stays in the remainder on the next feed.
        threshold = 0
        if (hasMeaningful) {
            cache += segment
            logDebug("segment [partial]: \"$segment\" (cache=${cache.length} chars)")
            listener?.onSegment(segment, false, sourceLanguage, targetLanguage)
        } else {
            logDebug("segment [partial]: punctuation-only \"$segment\" — skipped")
        }
    }

    companion object {
        /**
         * The log tag and the patterns below are produced from byte arrays by
         * StringFogHolder.stringFog.decrypt when the companion object initializes.
         */
        private val TAG: String =
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(
                    0x4C, 0x2E, 0x40, 0x13, 0x62, 0xD6.toByte(), 0x45, 0x78,
                    0x4C, 0x2E, 0x49, 0x0A, 0x62, 0xD6.toByte(), 0x52, 0x78,
                    0x6D,
                ),
                byteArrayOf(0x1F, 0x4B, 0x2E, 0x67, 0x07, 0xB8.toByte(), 0x26, 0x1D),
            )

        private val primarySplitRegex = Regex(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(
                    0x89.toByte(), 0xA9.toByte(), 0x1D, 0xE7.toByte(), 0x2D, 0x36, 0xC2.toByte(), 0x80.toByte(),
                    0x8F.toByte(), 0xB7.toByte(), 0x03, 0x80.toByte(), 0xAA.toByte(), 0x9D.toByte(), 0x69, 0x34,
                    0x1D, 0x17, 0xD3.toByte(), 0x07, 0xD6.toByte(), 0xF2.toByte(), 0x57, 0x40,
                    0xFC.toByte(), 0xBE.toByte(), 0x03, 0x9A.toByte(), 0x15, 0x79, 0xC0.toByte(), 0xF2.toByte(),
                ),
                byteArrayOf(
                    0xA1.toByte(), 0x96.toByte(), 0x3C, 0xBB.toByte(), 0x49, 0x1D, 0xEB.toByte(), 0xDB.toByte(),
                ),
            )
        )

        private val secondarySplitRegex = Regex(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(
                    0x5A, 0x0B, 0xA9.toByte(), 0xEA.toByte(), 0xA8.toByte(), 0x5B, 0xCB.toByte(), 0x3C,
                    0x5E, 0xDB.toByte(), 0x34, 0x3A, 0x91.toByte(), 0x58, 0xDD.toByte(), 0x46,
                    0x2E, 0x50, 0xA3.toByte(), 0x9F.toByte(),
                ),
                byteArrayOf(
                    0x72, 0x34, 0x88.toByte(), 0xB6.toByte(), 0xCC.toByte(), 0x70, 0xE2.toByte(), 0x67,
                ),
            )
        )

        private val stripRegex = Regex(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(
                    0x09, 0xC9.toByte(), 0xD2.toByte(), 0x12, 0xD2.toByte(), 0x05, 0xB6.toByte(), 0x35,
                    0xEB.toByte(), 0x1E, 0x1D, 0xBC.toByte(), 0x71, 0xD5.toByte(), 0x31, 0x5B,
                    0xB8.toByte(), 0x2E, 0x61, 0xD3.toByte(), 0x4F, 0xA1.toByte(), 0xD0.toByte(), 0xF1.toByte(),
                ),
                byteArrayOf(
                    0x57, 0x92.toByte(), 0xFE.toByte(), 0x3C, 0xF3.toByte(), 0x3A, 0x8D.toByte(), 0xDA.toByte(),
                ),
            )
        )

        private val reservedRegex = Regex(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(
                    0xC8.toByte(), 0x6A, 0xE5.toByte(), 0xCD.toByte(), 0x0A, 0x95.toByte(), 0x37, 0xCD.toByte(),
                    0x1F, 0xA5.toByte(), 0x4B, 0x6E, 0xDA.toByte(), 0x12, 0x59, 0x9E.toByte(),
                    0x2F, 0xD9.toByte(), 0x24, 0x50, 0xAE.toByte(), 0x4D, 0x58, 0xF0.toByte(),
                    0xCE.toByte(),
                ),
                byteArrayOf(
                    0x93.toByte(), 0x46, 0xCB.toByte(), 0xEC.toByte(), 0x35, 0xAE.toByte(), 0xD8.toByte(), 0x71,
                ),
            )
        )

        /**
         * 剥离 cache 前缀：cache 为空返回原文，与 cache 相同返回空串；
         * 否则去掉与 cache 相同的前缀，再删去剩余部分中匹配 stripRegex 的内容。
         */
        fun stripCachedPrefix(text: String, cache: String): String {
            // An empty cache returns text untouched, without applying stripRegex. Otherwise the
            // longest shared leading part is dropped and stripRegex matches are deleted from the
            // rest: cache "hi, " and text "hi. you" share "hi", so ". you" remains.
            if (cache.isEmpty()) return text
            if (text == cache) return ""

            val remain: String = when {
                text.startsWith(cache) -> text.substring(cache.length)
                else -> {
                    val minLen = minOf(text.length, cache.length)
                    var commonLen = 0
                    for (i in 0 until minLen) {
                        if (text[i] == cache[i]) commonLen++ else break
                    }
                    text.substring(commonLen)
                }
            }
            return stripRegex.replace(remain, "")
        }

        private fun logDebug(msg: String) {
            // Does nothing unless console diagnosis is enabled; any exception from Log.d is
            // swallowed so logging cannot stop segmentation.
            if (!SdkDiagnosisManager.isConsoleEnabled) return
            try {
                Log.d(TAG, msg)
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
