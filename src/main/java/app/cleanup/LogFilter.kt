/*
 * Decides, for each log line, whether it is dropped, kept or masked, and which replacement tag it
 * gets. It does this by matching the tag and message against literals that
 * StringFogHolder.impl.decrypt or StringFogHolder.decrypt builds at runtime from byte arrays.
 * classify is the main entry: it runs its own drop checks, then shouldLog, then a level-dependent
 * message check, and finally picks KEEP or MASKED through isAllowed. shouldLog combines a deny
 * list, a two-step tag test and a switch on TmkDiagnosisLevel, calling isAllowed and isPublic
 * itself. selectTag stands apart and maps priority, message and tag to a tag string; the object
 * holds no state, so every result depends only on the arguments.
 */
package app.cleanup

import app.crypto2.StringFogHolder
import app.cleanup.FilterResult
import co.rendania.translation.config.TmkDiagnosisLevel
import java.util.Locale

internal object LogFilter {

    /**
     * Returns whether a tag may be logged at the given level, in three stages. A deny list of
     * substring and prefix matches returns false outright. Tags lacking both guard substrings and
     * not deferred are then judged by a second list: matching none of it means logged, except that
     * an allowed tag at ESSENTIAL also needs isPublic. Matching that list means logged only at
     * TRACE. Every other tag is decided by the final when on level.
     */
    @JvmStatic
    fun shouldLog(level: TmkDiagnosisLevel, tag: String): Boolean {
        // Lowercasing with Locale.ROOT makes the tag side of every match independent of the device
        // locale, so the same tag gives the same answer on every device.
        val normalizedTag = tag.lowercase(Locale.ROOT)

        // Tags that are never logged.
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(21, -32, -50, 40, 86, -93, 40, -98, 21, -30, -38, 48, 87, -93, 41, -116, 19, -19, -50, 41, 91, -91, 41), byteArrayOf(122, -114, -81, 93, 50, -54, 71, -24)))) return false
        // Each deny check returns false on its own hit, so their order does not change the result;
        // only whether any one of them matches.
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(41, 54, 54, -109, 95, 79, -33, 13, 50, 43), byteArrayOf(70, 88, 68, -25, 60, 60, -85, 108)))) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-93, -64, 59, -37, 52, -50, 127, 34, -91, -47, 42, -108, 52, -56, 120, 52, -95), byteArrayOf(-60, -91, 79, -76, 70, -83, 13, 71)))) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-128, -89, 60, 69, -60, -48, -125, -19, -41, -84, 39, 92, -57, -33, -104, -11, -123, -79, 110, 92, -57, -35, -120, -29), byteArrayOf(-9, -56, 78, 46, -94, -68, -20, -102)))) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-25, 46, -115, -96, 95, -58, 112, -2, -32, 42, -110, -70, 90, -44, 103, -11, -32, 63, -101, -68), byteArrayOf(-107, 75, -2, -49, 51, -80, 21, -102)))) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-41, -82, -4, 117, 59, 36, 20, 18, -52, -87, -16, 116, 38, 62, 16, 5, -35, -93, -9, 123, 59, 45, 20, 21), byteArrayOf(-72, -64, -97, 26, 85, 74, 113, 113)))) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(76, -6, -44, -51, -117, -120, 19, -119, 9, -15, -63, -38, -98, -107, 21, -120, 9, -9, -51, -52, -101), byteArrayOf(41, -126, -92, -88, -24, -4, 118, -19)))) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(76, 0, -57, -31, -63, -101, -116, 30, 90, 85, -42, -25, -63, -118, -128, 15, 76), byteArrayOf(63, 117, -91, -110, -94, -23, -27, 124)))) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-40, 125, 9, 120, -41, -102, 72, -62, -54, 119, 1), byteArrayOf(-85, 20, 100, 13, -69, -59, 60, -80)))) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(120, -17, 127, 78, 38, 84, -16, -20, 121, -15, 109, 88, 46, 68, -4, -14, 127), byteArrayOf(12, -99, 30, 45, 77, 39, -103, -127)))) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-42, -14, 124, -99, -17, 51, -35, 96, -55, -31, 98, -112, -29, 35, -44, 104, -56, -26, 119, -108, -4, 102, -40, 101, -44, -30, 113, -107, -9), byteArrayOf(-90, -121, 16, -15, -114, 70, -71, 9)))) return false
        // The last two deny entries use startsWith, so they match only at the very start of the
        // tag, unlike the contains checks above, which match anywhere.
        if (normalizedTag.startsWith(StringFogHolder.impl.decrypt(byteArrayOf(22, -60, 54, 56, -83, -26, -24, 123, 23, -50, 40, 40, -68, -2, -2), byteArrayOf(101, -95, 66, 77, -33, -118, -60, 11)))) return false
        if (normalizedTag.startsWith(StringFogHolder.impl.decrypt(byteArrayOf(-51, 65, 11, 101, -122, -77, -114, 16, -33, 80, 26, 101, -122, -96, -107, 7, -45, 65, 11, 32, -124, -78), byteArrayOf(-66, 36, 127, 69, -10, -63, -25, 102)))) return false

        // Only tags containing neither of these two substrings enter this block; a tag with either
        // one skips straight to the level switch below.
        if (!normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(21, 32, -89, -30, 85, -53, -24, -65, 21, 36, -94, -11, 21, -51, -81, -10, 66, 41, -91, -91), byteArrayOf(55, 69, -47, -121, 59, -65, -54, -123))) &&
            !normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(104, 108, 72, -70, 50, 69, -12, 125, 104, 100, 74, -15, 46, 84, -91, 50, 38, 125, 28), byteArrayOf(74, 9, 62, -33, 92, 49, -42, 71)))) {

            // Some tags are decided by the level check below instead.
            val deferToLevel = normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(28, -45, 9, 42, 57, -24, -93, 76, 28, -62, 13, 46, 57, -17, -19, 23, 74, -45, 32), byteArrayOf(62, -74, 127, 79, 87, -100, -127, 118))) &&
                (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-98, 71, 26, 88, -1, 89, -34, 106, -45, 94, 26, 81, -14, 21, -58), byteArrayOf(-68, 44, 115, 54, -101, 123, -28, 72))) ||
                    normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-126, -122, 84, -40, 71, 76, 25, -4, -44, -97, 92, -40, 80, 2, 66, -86, -55, -126, 83, -108), byteArrayOf(-96, -19, 61, -74, 35, 110, 35, -34))))

            // When deferToLevel is true the block is left without returning, so the when on level
            // decides, exactly as for tags that contain one of the two guard substrings.
            if (!deferToLevel) {
                // Tags containing none of these four substrings are logged at every level, with
                // the one exception handled on the next line.
                if (!normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-126, 71, -93, -63, 31, -30, 18, -73, -113, 64, -68, -108, 27, -73, 0, -86), byteArrayOf(-21, 41, -45, -76, 107, -62, 115, -62))) &&
                    !normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-39, -74, -13, -43, 16, 75, -17, -121, -61, -89, -18, -54, 69, 79, -70, -107, -34), byteArrayOf(-74, -61, -121, -91, 101, 63, -49, -26))) &&
                    !normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(99, 61, 15, -15, -108, -74, -25, 104, 99, 37, 14), byteArrayOf(2, 72, 107, -104, -5, -106, -127, 26))) &&
                    !normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(63, 74, -36, 122, -84, 70, -53, 40, 42), byteArrayOf(79, 41, -79, 90, -54, 52, -86, 69)))) {
                    // Both helpers receive the lowercased tag here. Example: an allowed tag that
                    // is not public returns false at ESSENTIAL, while the same tag at TRACE skips
                    // this line and returns true.
                    if (isAllowed(normalizedTag) && level == TmkDiagnosisLevel.ESSENTIAL) return isPublic(normalizedTag)
                    return true
                }

                // A tag containing one of the four substrings is logged only at TRACE. Every other
                // level returns false here, so such a tag never reaches the when below.
                if (level == TmkDiagnosisLevel.TRACE) return true
                return false
            }
        }

        // Reached by tags that contain a guard substring from the outer check, or that were
        // deferred. ESSENTIAL always rejects them and TRACE always accepts them. Any other level
        // accepts them unless the tag contains one of four further substrings.
        when (level) {
            TmkDiagnosisLevel.ESSENTIAL -> return false
            TmkDiagnosisLevel.TRACE -> return true
            else -> {
                // These four checks apply only to levels other than ESSENTIAL and TRACE, and a
                // match on any one of them drops the tag.
                if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-115, 122, 1, 19, 38, 95, -33, 81, -115, 121, 20, 0, 38, 83, -100, 7, -115), byteArrayOf(-81, 9, 117, 114, 82, 58, -3, 107))) ||
                    normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(107, 72, 37, -110, -94, 60, -67, -43, 106, 72, 45, -121, -85), byteArrayOf(24, 60, 68, -26, -57, 1, -51, -76))) ||
                    normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(84, -34, -38, -73, -58, -83, -74, 18, 84, -115, -49, -119, -58, -65, -96), byteArrayOf(118, -73, -87, -24, -86, -52, -59, 102))) ||
                    normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(117, 37, -25, 83, 117, 45, -48, 51, 127, 63, -20), byteArrayOf(19, 76, -119, 50, 25, 16, -74, 82)))) return false
                // Reached only at an intermediate level when none of the four substrings matched.
                return true
            }
        }
    }

    /**
     * Returns DROP, KEEP or MASKED for one log entry, running the drop checks first so they take
     * precedence over everything else. The order is: three case-insensitive tag checks, then
     * shouldLog, then at ESSENTIAL a message check that can still drop. Last comes KEEP for one
     * whole-message literal or an allowed tag, with MASKED for the rest. Only the priority values
     * 'E' and 'W' affect the result.
     */
    @JvmStatic
    fun classify(level: TmkDiagnosisLevel, tag: String, message: String, priority: Char): FilterResult {
        // These checks use contains with ignoreCase = true on the tag as given, and they run
        // before shouldLog, so a hit drops the entry at every level.
        if (tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(7, -78, 23, -18, -12, -109, 68, -114, 26, -76, 21, -28, -90, -110, 13, -114, 30, -76, 13, -30, -18), byteArrayOf(110, -43, 121, -127, -122, -10, 100, -3)), ignoreCase = true) ||
            tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-92, 4, 12, -82, 125, 94, -104, 118)), ignoreCase = true) ||
            tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-63, 66, 102, 22, 64, -16, 72, -13, -35, 85, 100, 16, 81, -12, 28, -14, -120, 87, 125, 23, 92, -4, 6, -16, -120, 86, 124, 24, 70, -16), byteArrayOf(-88, 37, 8, 121, 50, -107, 104, -105)), ignoreCase = true)) return FilterResult.DROP

        // shouldLog lowercases the tag itself, so the tag is passed unchanged.
        if (!shouldLog(level, tag)) return FilterResult.DROP

        // This extra message check exists only for ESSENTIAL; at TRACE and other levels an entry
        // that passed shouldLog goes straight to the KEEP or MASKED decision.
        if (level == TmkDiagnosisLevel.ESSENTIAL) {
            // At the lowest level, matching messages are only kept for public tags or for errors and warnings.
            val normalizedMessage = message.lowercase(Locale.ROOT)
            // The first three literals are tested with contains, the remaining seven with
            // whole-string equality, so those seven match only when the entire lowercased message
            // is equal to them.
            if (normalizedMessage.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(71, 15, -97, -83, -26, 23, -59, -69))) ||
                normalizedMessage.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(121, -50, 74, -126, -22, -60, 7, -32))) ||
                normalizedMessage.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-87, 97, -124, 45, -75, 52, -89, -99))) ||
                normalizedMessage == StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-78, 104, -38, 103, 46, 48, 106, 119)) ||
                normalizedMessage == StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(114, -21, -53, 71, 61, -14, 15, -110)) ||
                normalizedMessage == StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(32, -89, 77, 39, 100, -62, 79, 83)) ||
                normalizedMessage == StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-121, 86, -75, 6, -41, -11, -65, -49)) ||
                normalizedMessage == StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-84, 43, -42, 107, 14, 90, -26, -26)) ||
                normalizedMessage == StringFogHolder.impl.decrypt(byteArrayOf(-61, -102), byteArrayOf(-82, -18, 57, -84, -124, 109, 83, 35)) ||
                normalizedMessage == StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(30, -19, -56, 122, -17, -83, -123, 122))) {
                // The entry is dropped only when all three conditions hold: the tag is not public,
                // and the priority is neither 'E' nor 'W'. isPublic gets the tag in its original
                // case here. Example: priority 'I' with a non-public tag is dropped, while the
                // same message with 'W' continues.
                if (!isPublic(tag) && priority != 'E' && priority != 'W') return FilterResult.DROP
            }
        }

        // rawMessage keeps the original case; the KEEP comparison below ignores case anyway,
        // through equals with ignoreCase = true.
        val rawMessage = message
        // isAllowed uses case-sensitive contains, so it is given the lowercased tag, the same form
        // shouldLog passes to it.
        val normalizedTag = tag.lowercase(Locale.ROOT)
        // KEEP applies if the whole message equals this literal ignoring case, or if the tag is
        // allowed; a message that merely contains the literal does not count.
        if (rawMessage.equals(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(12, -113, -121, 7, 83, -111, 34, 52)), ignoreCase = true) || isAllowed(normalizedTag)) return FilterResult.KEEP

        // Anything that survived every drop check but is neither allowed nor an exact message
        // match ends up MASKED.
        return FilterResult.MASKED
    }

    /**
     * Maps a log entry to a replacement tag string with a first-match when, so earlier branches
     * take precedence over later ones. 'E' and 'W' return at once, ignoring message and tag. For
     * other priorities, tag substrings, exact message values and a tag prefix are tested in the
     * listed order, and the final else supplies a default. Neither input is changed.
     */
    @JvmStatic
    fun selectTag(priority: Char, message: String, originalTag: String): String {
        // This return uses StringFogHolder.decrypt rather than StringFogHolder.impl.decrypt, as do
        // several branches below.
        if (priority == 'E' || priority == 'W') return StringFogHolder.decrypt(byteArrayOf(), byteArrayOf())

        // Messages are compared by exact equality after uppercasing with Locale.ROOT, so the case
        // of the message does not matter, but any extra character prevents a match.
        val msgUpper = message.uppercase(Locale.ROOT)
        val tagLower = originalTag.lowercase(Locale.ROOT)

        // The first five tag checks run before any message check, so a tag matching one of them
        // wins over a matching message. A tag containing the substrings of two branches gets the
        // result of the earlier one.
        return when {
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(43, 121, -42, -91, -46, 110, -118, 90, 43, 110, -49, -81, -47, 52, -53, 18, 108, 125, -44, -91, -110), byteArrayOf(9, 28, -96, -64, -68, 26, -88, 96))) -> StringFogHolder.impl.decrypt(byteArrayOf(122, 21, -41, -49, -93, -42, 103, -54, 25, 4), byteArrayOf(-103, -107, 71, -99, -52, -71, 10, 41))
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-70, 83, 45, -95, -86, 74, -98, 8, -70, 85, 51, -91, -86, 80, -39, 94, -74, 92, 52, -83, -86, 16), byteArrayOf(-104, 54, 91, -60, -60, 62, -68, 50))) -> StringFogHolder.impl.decrypt(byteArrayOf(-112, 66, -102, 41, -80, 37, 87, 93, 22, -82, -23, -22, 73), byteArrayOf(115, -62, 10, 106, -40, 68, 57, 51))
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(86, 18, 68, 67, -107, 8, 0, 64, 86, 22, 65, 84, -43, 14, 71, 9, 1, 27, 70, 4), byteArrayOf(116, 119, 50, 38, -5, 124, 34, 122))) -> StringFogHolder.impl.decrypt(byteArrayOf(39, -16, 6, 38, 113, 88, 64, 5, 85), byteArrayOf(-60, 112, -106, 103, 34, 10, -93, -123))
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(89, 64, -14, -8, 1, -122, -102, -84, 89, 72, -16, -77, 29, -105, -53, -29, 23, 81, -90), byteArrayOf(123, 37, -124, -99, 111, -14, -72, -106))) -> StringFogHolder.impl.decrypt(byteArrayOf(-118, -50, 73, 28, -22, 21, -128, -122), byteArrayOf(105, 78, -39, 81, -66, -10, 0, 23))
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-79, 109, -68, -37, -85, 53, -124, 17, -79, 108, -93, -33, -94, 47, -55, 88, -25, 97, -87, -112, -79, 40, -53, 78, -4, 125, -66, -100), byteArrayOf(-109, 8, -54, -66, -59, 65, -90, 43))) -> StringFogHolder.impl.decrypt(byteArrayOf(55, 91, -128, -111, -29, -18, -17, 95, 55, 91, -127), byteArrayOf(-44, -37, 16, -44, -111, -100, -128, 45))
            // From here on, the message alone decides, through whole-message equality; a message
            // that only contains one of these values falls through to the later tag checks.
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(52, 33, 78, 54), byteArrayOf(102, 110, 1, 123, 22, 47, -1, -85)) -> StringFogHolder.impl.decrypt(byteArrayOf(1, -46, 59, -27, 59, 43, -128, 114, 98, -61), byteArrayOf(-30, 82, -85, -73, 84, 68, -19, -111))
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(87, 101, 65, 33, -27, 53, -38), byteArrayOf(20, 45, 0, 111, -85, 112, -106, 100)) -> StringFogHolder.impl.decrypt(byteArrayOf(5, 15, 102, 70, 60, 95, 67, -115, -125, -29, 21, -123, -59), byteArrayOf(-26, -113, -10, 5, 84, 62, 45, -29))
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(-125, 51, -87, 84), byteArrayOf(-53, 103, -3, 4, 96, -126, -109, 22)) -> StringFogHolder.impl.decrypt(byteArrayOf(-40, -68, 101, 37, -63, -106, -109, -61, -69, -83), byteArrayOf(59, 60, -11, 109, -107, -62, -61, 32))
            // These two message values share one result, joined with ||.
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(-118, -53, -75, 53, -19, -101, 124), byteArrayOf(-60, -114, -31, 98, -94, -55, 55, 69)) ||
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(-32, -58, 34), byteArrayOf(-78, -110, 97, 71, -50, -28, 69, 82)) -> StringFogHolder.decrypt(byteArrayOf(), byteArrayOf())
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(115, 41, 96), byteArrayOf(33, 125, 45, 88, -111, -52, -70, -98)) -> StringFogHolder.impl.decrypt(byteArrayOf(-41, -58, 119, 52, -118, -120, -104, 94, -91), byteArrayOf(52, 70, -25, 102, -34, -59, 123, -34))
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(46, 72, 126, -56, -123), byteArrayOf(111, 29, 58, -127, -54, 82, 98, 44)) -> StringFogHolder.impl.decrypt(byteArrayOf(7, -54, -80, -68, 48, -116, -5, 8, 7, -54, -79), byteArrayOf(-28, 74, 32, -3, 69, -24, -110, 103))
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(-121, 96, -39), byteArrayOf(-58, 51, -117, 67, 81, -43, 121, -25)) -> StringFogHolder.impl.decrypt(byteArrayOf(-75, 115, -105, 94, 118, -118, -29, -47, -57), byteArrayOf(86, -13, 7, 31, 37, -40, 0, 81))
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(28, -22), byteArrayOf(81, -66, -42, 33, -81, -30, -120, -25)) -> StringFogHolder.impl.decrypt(byteArrayOf(61, -96, 41, 27, -35, -103, 11, -121), byteArrayOf(-34, 32, -71, 86, -119, 122, -117, 22))
            msgUpper == StringFogHolder.impl.decrypt(byteArrayOf(67, 79, -94), byteArrayOf(23, 27, -15, 120, -116, -36, -81, -75)) -> StringFogHolder.impl.decrypt(byteArrayOf(71, -41, 57, -101, -95, 105, -76, -23, 53), byteArrayOf(-92, 87, -87, -49, -11, 58, 87, 105))
            // These tag branches come after the message branches, so an exact message match is
            // chosen over them even when the tag also matches.
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(37, 59, -120, 110, -90, 30, 113), byteArrayOf(70, 83, -23, 0, -56, 123, 29, 93))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-20, -75, -113, -38, -34, 124, 50, 63, -21), byteArrayOf(-122, -38, -26, -76, -2, 14, 93, 80))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-44, -36, -102, -43), byteArrayOf(-90, -77, -11, -72, 46, 26, -13, -78))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-15, 43, -107, -96, -108, 13), byteArrayOf(-107, 66, -12, -52, -5, 106, 1, 26))) -> StringFogHolder.decrypt(byteArrayOf(), byteArrayOf())
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-124, -104, 69), byteArrayOf(-16, -20, 54, -21, -104, 7, -6, 99))) -> StringFogHolder.impl.decrypt(byteArrayOf(-17, 96, 27, -97, 75, -76, -46, -37, -99), byteArrayOf(12, -32, -117, -53, 31, -25, 49, 91))
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(53, -66, -65), byteArrayOf(84, -51, -51, -57, 111, -27, 117, -80))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-112, 98, 42, 100, 31, -70, 74, -36, -121), byteArrayOf(-30, 7, 73, 11, 120, -44, 35, -90))) -> StringFogHolder.decrypt(byteArrayOf(), byteArrayOf())
            // The first test here is a prefix match on the lowercased tag, while the other three
            // match anywhere in it.
            tagLower.startsWith(StringFogHolder.impl.decrypt(byteArrayOf(91, -16, 75), byteArrayOf(54, -124, 107, -42, 56, 105, -49, 104))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-98, -77, 77, -37, -74, -22, -97, 71, -54, -82, 80, -44), byteArrayOf(-66, -57, 63, -70, -40, -103, -13, 38))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(101, -26, -104, 119, -115, -103, 108, 96, 116), byteArrayOf(17, -108, -7, 25, -2, -11, 13, 20))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-17, 20, 15, -25, 36, -1, -125, -64, -71, 13, 7, -25, 51, -79, -40, -106, -92, 16, 8, -85), byteArrayOf(-51, 127, 102, -119, 64, -35, -71, -30))) -> StringFogHolder.impl.decrypt(byteArrayOf(-77, -84, -90, -73, -71, 63, -56, -70), byteArrayOf(80, 44, 54, -6, -19, -36, 72, 43))
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-101, -82, 117), byteArrayOf(-23, -38, 24, 73, -31, -24, 42, 62))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(63, -123, -72, -6, 34), byteArrayOf(83, -22, -33, -109, 76, 30, -2, 97))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(79, 70, -74, 28, -57, 15), byteArrayOf(35, 41, -47, 115, -78, 123, 69, -3))) -> StringFogHolder.impl.decrypt(byteArrayOf(-8, 79, -113, 8, 77, -111, -90, 122, -118), byteArrayOf(27, -49, 31, 90, 25, -36, 69, -6))
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-15, -67, -45, -52, 98), byteArrayOf(-112, -56, -73, -91, 13, 98, 86, -1))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(42, -88, 71), byteArrayOf(90, -53, 42, 58, 75, 49, 49, 97))) -> StringFogHolder.impl.decrypt(byteArrayOf(-111, 107, -72, 3, 82, -22, -2, 87, -111, 107, -71), byteArrayOf(114, -21, 40, 66, 39, -114, -105, 56))
            // A tag and message matching no branch above, including this one, get the default from
            // the else branch.
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(50, -110, -118), byteArrayOf(64, -26, -23, -18, -11, 103, -32, 106))) ||
            tagLower.contains(StringFogHolder.impl.decrypt(byteArrayOf(-4, -91, -122, 16, -118), byteArrayOf(-99, -62, -23, 98, -21, -88, -109, 62))) -> StringFogHolder.impl.decrypt(byteArrayOf(-67, -27, 77, 40, -29, 105, -64, -76, -49), byteArrayOf(94, 101, -35, 122, -73, 42, 35, 52))
            else -> StringFogHolder.impl.decrypt(byteArrayOf(-26, -75, -80, -106, 124, -53, 117, 127, 105, 65, -61, 82, -120), byteArrayOf(5, 53, 32, -46, 25, -83, 20, 10))
        }
    }

    /**
     * Tests a tag against four literals with plain, case-sensitive contains. Both shouldLog and
     * classify call it with the lowercased tag.
     */
    @JvmStatic
    fun isAllowed(tag: String): Boolean {
        // Short-circuit || returns true on the first literal found, and false only when none of
        // the four match.
        return tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(22, 113, 23, 34, 32, 33, -92, -93, 18, 110, 12, 38, 56, 63, -65, -88), byteArrayOf(121, 31, 121, 71, 84, 86, -53, -47))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-72, -73, -37, -89, -21, 24, 112, 95))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(80, -52, 111, -52, 97, 76, 84, -30))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-3, -84, -34, -121, 13, 34, -43, -125)))
    }

    /**
     * Returns true unless the term equals one literal ignoring case, or the tag contains one of
     * six literals. term is used only in that first comparison, so for any other term the tag
     * alone decides.
     */
    @JvmStatic
    fun matchesBlockedTerm(term: String, tag: String): Boolean {
        val normalizedTag = tag.lowercase(Locale.ROOT)
        // term is compared as a whole, ignoring case, so a term that only contains the literal
        // does not take this early false.
        if (term.equals(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(19, -113, 75, -114, -57, -105, 38, 118)), ignoreCase = true)) {
            return false
        }
        // This check matches the tag as given with ignoreCase = true, while the five below match
        // the lowercased tag instead.
        if (tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(46, 92, -82, -51, -122, 116, -65, 68)), ignoreCase = true)) return false
        if (normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(22, 49, 106, -2, 50, -65, 30, 92))) ||
            normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(122, 3, 99, -81, -69, -108, 79, -74))) ||
            normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(68, 24, -86, -31, -59, -127, 27, -87))) ||
            normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(84, -78, 107, 15, -72, 50, 37, 33))) ||
            normalizedTag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(59, -30, 72, 92, 0, 103, -112, -81)))
        ) {
            return false
        }
        // True means the tag passed every exclusion above.
        return true
    }

    /**
     * Returns true when the tag contains any of seventeen literals, using case-sensitive contains
     * on whatever string it is given. shouldLog passes the lowercased tag, while classify passes
     * the tag in its original case. So the same tag can match in one path and not in the other
     * when its case differs from a literal's.
     */
    @JvmStatic
    fun isPublic(tag: String): Boolean {
        return tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(-37, -65, -94, -53, -6, 13, -87, 92, -42, -6, -25), byteArrayOf(-81, -57, -45, -66, -101, 97, -64, 40))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-14, -34, -33, -111, 39, 89, 32, -19))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(59, -113, -32, -103, -11, -1, -4, -102))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-10, 115, -30, -1, 61, -68, -75, 30))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(51, 18, 56, 95, -85, 74, -27, 20))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(53, 40, -21, -35, 29, 30, -60, 102))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(125, 5, -125, -118, -84, 115, -63, -101))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-115, 14, 55, -83, 104, 18, -44, -49))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(34, -96, -101, 122, -56, -53, -56, -8))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(3, 48, -51, 87, -82, 81, -110, -26))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-100, -85, 82, -66, -58, -46, 102, 74))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(17, 85, 120, 23, -65, -40, -81, 93))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-15, -78, -117, -39, -121, -28, 20, -89))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-68, 107, 54, 66, 12, 62, 49, 25))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-45, 54, 92, -69, 115, 57, 81, 65))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(17, 45, -34, -7, -56, -73, -79, 68))) ||
               tag.contains(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(25, -42, -14, 78, 120, 41, -113, -62)))
    }
}
