/*
 * Removes pattern matches from text, but only when voice-train pushing is on and the language
 * matches one of three codes. htmlTagPattern is compiled once, when the object is first used, from
 * a string that StringFogHolder decrypts. cleanText reuses that shared Pattern on every call and
 * creates a new Matcher each time, so calls don't share matcher state.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import java.util.regex.Pattern

object TextSanitizer {
    @JvmField
    val htmlTagPattern: Pattern = Pattern.compile(
        StringFogHolder.impl.decrypt(
            ByteArray(68).also { arr ->
                arr[0] = 0xC8.toByte(); arr[1] = 0x72; arr[2] = 0x98.toByte(); arr[3] = 0x2E; arr[4] = 0xC8.toByte(); arr[5] = 0x76; arr[6] = 0x93.toByte(); arr[7] = 0x48; arr[8] = 0xDA.toByte(); arr[9] = 0x71; arr[10] = 0xDF.toByte(); arr[11] = 0x22; arr[12] = 0xC4.toByte(); arr[13] = 0x6D; arr[14] = 0xC6.toByte(); arr[15] = 0x5F; arr[16] = 0xDF.toByte(); arr[17] = 0x77; arr[18] = 0xD1.toByte(); arr[19] = 0x7D; arr[20] = 0x83.toByte(); arr[21] = 0x23; arr[22] = 0xCE.toByte(); arr[23] = 0x19; arr[24] = 0x9C.toByte(); arr[25] = 0x38; arr[26] = 0xD8.toByte(); arr[27] = 0x78; arr[28] = 0xC1.toByte(); arr[29] = 0x61; arr[30] = 0xC0.toByte(); arr[31] = 0x47; arr[32] = 0xCC.toByte(); arr[33] = 0x7F; arr[34] = 0xD9.toByte(); arr[35] = 0x6F; arr[36] = 0xD4.toByte(); arr[37] = 0x24; arr[38] = 0x8B.toByte(); arr[39] = 0x5B; arr[40] = 0xD2.toByte(); arr[41] = 0x30; arr[42] = 0x8C.toByte(); arr[43] = 0x2C; arr[44] = 0xD2.toByte(); arr[45] = 0x2A; arr[46] = 0xD5.toByte(); arr[47] = 0x1C; arr[48] = 0x9C.toByte(); arr[49] = 0x38; arr[50] = 0xCA.toByte(); arr[51] = 0x6F; arr[52] = 0x9D.toByte(); arr[53] = 0x23; arr[54] = 0xD0.toByte(); arr[55] = 0x5E; arr[56] = 0xDE.toByte(); arr[57] = 0x36; arr[58] = 0x95.toByte(); arr[59] = 0x3F; arr[60] = 0xDA.toByte(); arr[61] = 0x22; arr[62] = 0x92.toByte(); arr[63] = 0x5F; arr[64] = 0xDF.toByte(); arr[65] = 0x70; arr[66] = 0x84.toByte(); arr[67] = 0x3A
            },
            ByteArray(8).also { arr ->
                arr[0] = 0xE0.toByte(); arr[1] = 0x4D; arr[2] = 0xA4.toByte(); arr[3] = 0x13; arr[4] = 0xE8.toByte(); arr[5] = 0x5F; arr[6] = 0xBB.toByte(); arr[7] = 0x77
            }
        )
    )

    @JvmStatic
    fun cleanText(text: String, languageCode: String, pushVoiceTrain: Boolean): String {
        if (!pushVoiceTrain) return text
        // Only spaces are trimmed, so a code padded with tabs or newlines fails all three
        // comparisons and the text is returned as is.
        val lang = languageCode.trim(' ')
        // The language passes if it equals the first decrypted code or starts with either of the
        // other two, all ignoring case. If it fails all three, the text is returned unchanged.
        if (!lang.equals(
                StringFogHolder.impl.decrypt(
                    ByteArray(2).also { arr -> arr[0] = 0xDC.toByte(); arr[1] = 0x8A.toByte() },
                    ByteArray(8).also { arr ->
                        arr[0] = 0xB9.toByte(); arr[1] = 0xE4.toByte(); arr[2] = 0x13; arr[3] = 0x9B.toByte(); arr[4] = 0xAF.toByte(); arr[5] = 0x70; arr[6] = 0x2B; arr[7] = 0x0A
                    }
                ),
                ignoreCase = true
            ) &&
            !lang.startsWith(
                StringFogHolder.impl.decrypt(
                    ByteArray(3).also { arr -> arr[0] = 0x95.toByte(); arr[1] = 0xC3.toByte(); arr[2] = 0x94.toByte() },
                    ByteArray(8).also { arr ->
                        arr[0] = 0xF0.toByte(); arr[1] = 0xAD.toByte(); arr[2] = 0xB9.toByte(); arr[3] = 0x11; arr[4] = 0xEA.toByte(); arr[5] = 0xBF.toByte(); arr[6] = 0x13; arr[7] = 0x8B.toByte()
                    }
                ),
                ignoreCase = true
            ) &&
            !lang.startsWith(
                StringFogHolder.impl.decrypt(
                    ByteArray(3).also { arr -> arr[0] = 0x2D; arr[1] = 0x5C; arr[2] = 0x3E },
                    ByteArray(8).also { arr ->
                        arr[0] = 0x48; arr[1] = 0x32; arr[2] = 0x61; arr[3] = 0xAF.toByte(); arr[4] = 0x80.toByte(); arr[5] = 0x66; arr[6] = 0x05; arr[7] = 0xD7.toByte()
                    }
                ),
                ignoreCase = true
            )
        ) {
            return text
        }
        // This cheap pre-check skips the regex entirely for text that contains neither '<' nor
        // '>', which also covers the empty string.
        if ('<' !in text && '>' !in text) return text
        val matcher = htmlTagPattern.matcher(text)
        return if (matcher.find()) {
            // The builder is sized to the input length because removing matches can only shorten
            // the text.
            val sb = StringBuilder(text.length)
            var lastEnd = 0
            // Each pass copies the gap from the end of the previous match to the start of the
            // current one. For an 11-character text with matches at [1,4) and [6,9), the kept
            // pieces are [0,1) and [4,6), and then [9,11) after the loop, giving 5 characters.
            do {
                sb.append(text, lastEnd, matcher.start())
                lastEnd = matcher.end()
            } while (matcher.find())
            sb.append(text, lastEnd, text.length)
            sb.toString()
        } else text
    }
}
