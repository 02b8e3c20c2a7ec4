/*
 * Voice gender of a speaker's speech output; value is the name the service uses.
 */
package co.rendania.sdk.common.models

enum class SpeakerGender(val value: String) {
    FEMALE("female"),
    MALE("male");

    companion object {
        @JvmField val Default = FEMALE
    }
}
