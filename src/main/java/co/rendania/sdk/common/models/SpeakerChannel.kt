/*
 * Audio channel of a speaker; value is the name the service uses.
 */
package co.rendania.sdk.common.models

enum class SpeakerChannel(val value: String) {
    LEFT("left"),
    RIGHT("right");

    companion object {
        @JvmField val Default = LEFT
    }
}
