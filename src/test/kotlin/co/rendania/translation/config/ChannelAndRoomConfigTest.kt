/*
 * Unit tests for config builders. They check the channel audio mode and effective channel count by
 * scenario and mode, that a room config requires a scenario, and how online auth context values
 * are trimmed and chosen.
 */
package co.rendania.translation.config

import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.enums.TranslationMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChannelAndRoomConfigTest {
    @Test
    fun oneToOneOfflineLowLatencyIsAnIndependentMonoPair() {
        val builder = TmkTransChannelConfig.Builder().setScenario(Scenario.ONE_TO_ONE).setMode(TranslationMode.OFFLINE)
            .setChannelNum(2).setChannelAudioMode(TmkDialogConversationAudioMode.LOW_LATENCY)
        // ONE_TO_ONE with OFFLINE keeps LOW_LATENCY and counts one effective channel even though
        // two were set.
        val pair = builder.build()
        assertEquals(TmkDialogConversationAudioMode.LOW_LATENCY, pair.channelAudioMode)
        assertEquals(1, pair.effectiveChannelNum)
        // The same builder is reused; switching to LISTEN gives STANDARD audio and keeps the
        // effective count at 2.
        val listen = builder.setScenario(Scenario.LISTEN).build()
        assertEquals(TmkDialogConversationAudioMode.STANDARD, listen.channelAudioMode)
        assertEquals(2, listen.effectiveChannelNum)
        // ONLINE mode gives STANDARD audio even for ONE_TO_ONE.
        val online = builder.setScenario(Scenario.ONE_TO_ONE).setMode(TranslationMode.ONLINE).build()
        assertEquals(TmkDialogConversationAudioMode.STANDARD, online.channelAudioMode)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aRoomNeedsAScenario() {
        // A target language alone is not enough: build throws IllegalArgumentException without a
        // scenario.
        TmkTranslationRoomConfig.Builder().setTargetLang("en").build()
    }

    @Test
    fun externalUserIdWinsOverInstallIdAndBlanksAreUnset() {
        // " t " is trimmed to "t". With external user id "u" present, installId is null.
        val both = TmkTransGlobalConfig.Builder().setOnlineAuthContext(" t ", "u", "i").build()
        assertEquals("t", both.tenantId)
        assertNull(both.installId)
        // A blank user id becomes null, and the install id is kept.
        val installOnly = TmkTransGlobalConfig.Builder().setOnlineAuthContext(null, "  ", "i").build()
        assertNull(installOnly.externalUserId)
        assertEquals("i", installOnly.installId)
    }
}
