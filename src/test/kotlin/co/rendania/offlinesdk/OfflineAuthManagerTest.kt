/*
 * Checks OfflineAuthManager's licence paths. Blank raw JSON gives EMPTY_CONTENT, and neither the
 * given JSON nor the same content read from a file is applied successfully. No valid licence
 * exists afterwards, and clearAuth deletes the auth file.
 */
package co.rendania.offlinesdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineAuthManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun theEngineRefusesEveryLicenceAndClearAuthDropsTheAuthFile() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(OfflineLicenseApplyStatus.EMPTY_CONTENT, OfflineAuthManager.applyLicenseRawJson(app, "  ", "secret"))
        assertFalse(OfflineAuthManager.applyLicenseRawJson(app, "{\"license\":\"x\"}", "secret").isSuccess)
        val file = tmp.newFile().apply { writeText("{\"license\":\"x\"}") }
        assertFalse(OfflineAuthManager.applyLicenseFile(app, file.path, "secret").isSuccess)
        assertFalse(OfflineAuthManager.hasValidLicense(app))

        // The auth file is placed under the external files directory when there is one, or else
        // under filesDir, so clearAuth must find it there for the last assertion to hold.
        val authFile = File(app.getExternalFilesDir(null) ?: app.filesDir, OfflineAuthManager.authFileName)
        authFile.parentFile!!.mkdirs()
        authFile.writeText("{}")
        OfflineAuthManager.clearAuth(app)
        assertFalse(authFile.exists())
    }
}
