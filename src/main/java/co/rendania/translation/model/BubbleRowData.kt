/*
 * Immutable value pairing one source text with its translation, plus identifiers, language codes
 * and an ended flag.
 */
package co.rendania.translation.model

/**
 * Every field has a default, so it can be built with no arguments; bOffset and bDuration stay null
 * unless given.
 */
data class BubbleRowData(
    val sessionId: String = "",
    val bubbleId: String = "",
    val originalBubbleId: String = "",
    val channel: String = "",
    val sourceLangCode: String = "",
    val targetLangCode: String = "",
    val sourceText: String = "",
    val translatedText: String = "",
    val isBubbleEnded: Boolean = false,
    val bOffset: Long? = null,
    val bDuration: Long? = null
)
