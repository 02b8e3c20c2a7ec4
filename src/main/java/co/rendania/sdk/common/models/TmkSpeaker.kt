/*
 * Pairs a speaker channel with a gender as an immutable value.
 */
package co.rendania.sdk.common.models

data class TmkSpeaker(
    val channel: SpeakerChannel,
    val gender: SpeakerGender
)
