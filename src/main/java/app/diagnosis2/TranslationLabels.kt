/*
 * Fixed event and payload labels for diagnosis lines, plus mode and scenario labels. A mode or
 * scenario label is the enum name lower-cased with Locale.ROOT, so the device locale cannot change
 * it; null gives unset.
 */
package app.diagnosis2

import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import java.util.Locale

/**
 * Event names and field values of the diagnosis JSON lines.
 */
object TranslationLabels {
    const val OFFLINE_SDK_TEXT = "offline_sdk"
    const val CHANNEL_CREATED = "channel_created"
    const val CHANNEL_CREATE_FAILED = "channel_create_failed"
    const val devicePayloadLabel = "device_info"
    const val shortPayloadLabel = "auth_state"
    const val detailedPayloadLabel = "account_info"
    const val pendingLabel = "pending"
    const val failureLabel = "failure"
    private const val UNSET = "unset"

    /**
     * For example, a constant named ONE_TO_ONE would give one_to_one.
     */
    fun labelForMode(mode: TranslationMode?): String = mode?.name?.lowercase(Locale.ROOT) ?: UNSET

    fun labelForScenario(scenario: Scenario?): String = scenario?.name?.lowercase(Locale.ROOT) ?: UNSET
}
