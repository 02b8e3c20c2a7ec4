/*
 * Immutable pairing of an ASR model directory with its language tag.
 */
package co.rendania.offlinesdk

data class AsrConfig(
    val asrModelDir: String,
    val lang: String
)
