/*
 * One source and target language pair listed in an OfflineCapability.
 */
package co.rendania.translation.auth.license

data class OfflineLanguagePair(
    val source: String,
    val target: String,
)
