/*
 * Robolectric test that verify reports an authentication failure in every TmkAuthVerifyMode when
 * the online stage cannot obtain a token. It also checks that an unreadable cached licence file is
 * removed along the way. verifyAndWait records "success" or the error code, spins the main looper
 * for up to 20 seconds, and returns "timeout" if neither callback ran.
 */
package co.rendania.translation

import co.rendania.translation.auth.license.FileLicenseStorage
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TmkTranslationSDKAuthTest {
    private fun verifyAndWait(mode: TmkAuthVerifyMode): Any {
        var outcome: Any? = null
        TmkTranslationSDK.verify(mode, object : AuthCallback {
            override fun onSuccess() { outcome = "success" }
            override fun onError(code: Int, e: Exception) { outcome = code }
        })
        val deadline = System.currentTimeMillis() + 20_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            // Idling the main looper runs callbacks that verify posted there, on the test thread.
            ShadowLooper.idleMainLooper()
        }
        return outcome ?: "timeout"
    }

    @Test
    fun verifyReportsTheStagesVerdictInEveryMode() {
        val app = RuntimeEnvironment.getApplication()
        TmkTranslationSDK.init(app, TmkTransGlobalConfig.Builder().setAuth("app-id", "app-secret").build())
        // A cached licence that cannot be read back is cleared and deleted by the cache stage.
        val cached = FileLicenseStorage().getLicenseFile(app).apply { parentFile!!.mkdirs(); writeText("{}") }

        // The online stage cannot get a token (no device key, no backend): every mode fails auth.
        for (mode in TmkAuthVerifyMode.entries) {
            // mode.name is the assertion message, so a failure names the mode that broke.
            assertEquals(mode.name, TmkTranslationException.ErrorCodes.AUTHENTICATION_FAILED, verifyAndWait(mode))
        }
        // The file written with "{}" no longer exists after the runs.
        assertFalse(cached.exists())
    }
}
