/*
 * The channel scenario. ONE_TO_ONE is a two-party dialog, LISTEN a one-channel listening room;
 * the remaining constants are the scene names the engine and the offline model packages branch on.
 */
package co.rendania.translation.enums

enum class Scenario {
    LISTEN,
    ONE_TO_ONE,
    SCENARIO_MEETINGS,
    SCENE_DICTATION,
    SCENE_CONFER,
    SCENE_CONVRSATION,
    SCENE_AUDIO_2_TEXT,
}
