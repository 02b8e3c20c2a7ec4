/*
 * Walks a string one code point at a time and sorts each by Unicode category into ignorable,
 * punctuation or disqualifying, so text made only of punctuation and invisible characters can be
 * told apart from real words.
 */
package app.translation.channel

object TextValidator {

    // True when the text holds at least one punctuation mark and otherwise only
    // whitespace, control, format or variation-selector characters.
    @JvmStatic
    fun isPunctuationOnly(text: String): Boolean {
        var hasPunctuation = false
        var index = 0
        // Advancing by charCount reads a surrogate pair as one code point, not as two halves with
        // meaningless categories.
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val nextIndex = index + Character.charCount(codePoint)
            val category = Character.getType(codePoint)

            // The ignore checks run before the punctuation checks, and any code point matching
            // neither, such as a letter, digit or symbol, ends the scan with false at once.
            when {
                Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint) -> Unit
                category == Character.FORMAT.toInt() || category == Character.CONTROL.toInt() -> Unit
                codePoint in 0xFE00..0xFE0F -> Unit
                codePoint in 0xE0100..0xE01EF -> Unit
                // Quote marks count the same as the punctuation branch below; either sets the flag
                // and the scan carries on.
                category == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
                    category == Character.FINAL_QUOTE_PUNCTUATION.toInt() -> {
                    hasPunctuation = true
                }
                category == Character.DASH_PUNCTUATION.toInt() ||
                    category == Character.START_PUNCTUATION.toInt() ||
                    category == Character.END_PUNCTUATION.toInt() ||
                    category == Character.CONNECTOR_PUNCTUATION.toInt() ||
                    category == Character.OTHER_PUNCTUATION.toInt() -> {
                    hasPunctuation = true
                }
                else -> return false
            }

            index = nextIndex
        }
        // Empty or ignorable-only text gives false; for example " !" gives true, while "a!" gives
        // false at its first code point.
        return hasPunctuation
    }
}
