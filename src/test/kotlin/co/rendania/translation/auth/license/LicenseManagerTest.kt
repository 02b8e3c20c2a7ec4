/*
 * Robolectric tests for LicenseManager using doubles. Store keeps the licence text in memory plus
 * a real file in a temporary folder, Applier returns a fixed engine status and counts clears, and
 * Issuer returns a fixed licence string. The tests check that resolveLicense drops the cached
 * licence (one engine clear plus one storage delete) on every refusal status, on a cache that
 * fails to read and on an accepted but unusable licence. They also check that requestLicense
 * rejects blank product ids and empty issued licences and returns the engine's verdict, and when
 * OfflineCapability counts as usable.
 */
package co.rendania.translation.auth.license

import android.content.Context
import co.rendania.offlinesdk.OfflineLicenseApplyStatus
import co.rendania.offlinesdk.OfflineLicenseApplyStatus.*
import co.rendania.translation.auth.model.LicenseIssueRequest
import co.rendania.translation.auth.model.LicenseIssueResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** Licence storage double keeping the value in memory: readValue throws when [text] is null (a file that does not decrypt). */
    private inner class Store(var text: String? = "{}", fileExists: Boolean = true) : LicenseStorage {
        // The file's content only makes it exist; the readable value lives in text. fileExists
        // false deletes it, so a capability's path check fails.
        val file = File(tmp.root, "license.bin").apply { if (fileExists) writeText("sealed") else delete() }
        var deleted = 0
        override fun getLicenseFile(appContext: Context) = file
        // Always true, so resolving always goes on to read the value.
        override fun hasLicense(appContext: Context) = true
        override fun readValue(appContext: Context, productId: String) = text ?: throw IllegalStateException("no decrypt")
        override fun writeValue(appContext: Context, productId: String, value: String) { text = value }
        override fun deleteLicense(appContext: Context) { deleted++; file.delete() }
    }

    private class Applier(val status: OfflineLicenseApplyStatus) : LicenseApplier {
        var cleared = 0
        override fun applyLicense(context: Context, licenseText: String, productId: String) = status
        override fun clearLicense(context: Context) { cleared++ }
    }

    private class Issuer(val license: String) : LicenseIssuer {
        override fun issueLicense(bearer: String, request: LicenseIssueRequest) = LicenseIssueResponse(license)
    }

    /**
     * The key manager returns a fixed key, and the default Issuer hands out an empty licence.
     */
    private fun manager(store: Store, applier: Applier, issuer: Issuer = Issuer("")) =
        LicenseManager(store, LicenseParser, object : KeyManager { override fun fetchKey() = "device-public-key" }, issuer, applier)

    @Test
    fun resolveClearsAndDeletesTheCacheOnEveryRefusal() {
        // Six refusal statuses, each checked against a fresh store and applier.
        for (status in listOf(EMPTY_CONTENT, DECRYPT_OR_PARSE_FAILED, SIGNATURE_INVALID, CLIENT_PACKAGE_OR_DEVICE_MISMATCH, MODEL_KEY_EMPTY, EXPIRED_OR_NOT_YET_VALID)) {
            val store = Store()
            val applier = Applier(status)
            assertNull(manager(store, applier).resolveLicense(app, "product"))
            // status.name is the assertion message. Each refusal clears the engine once and
            // deletes storage once.
            assertEquals(status.name, listOf(1, 1), listOf(applier.cleared, store.deleted))
        }
        // A cache that does not decrypt is dropped too; an unknown status is passed on, unusable.
        val unreadable = Store(text = null)
        val applier = Applier(UNKNOWN)
        assertNull(manager(unreadable, applier).resolveLicense(app, "product"))
        assertEquals(listOf(1, 1), listOf(applier.cleared, unreadable.deleted))
        val kept = Store()
        // UNKNOWN still yields a capability, which is unusable, and the file is kept.
        assertFalse(manager(kept, Applier(UNKNOWN)).resolveLicense(app, "product")!!.isUsable)
        assertEquals(0, kept.deleted)
        // Taken by the engine but unusable (its file is gone): dropped as well.
        val gone = Store(fileExists = false)
        val taken = Applier(SUCCESS)
        // The engine accepts, but the file is missing, so the capability is unusable: null is
        // returned and the cache is dropped.
        assertNull(manager(gone, taken).resolveLicense(app, "product"))
        assertEquals(listOf(1, 1), listOf(taken.cleared, gone.deleted))
    }

    @Test
    fun issueRefusesAnEmptyLicenseAndReturnsTheEnginesVerdict() {
        val store = Store()
        // The default Issuer's empty licence makes the request fail. A blank product id " " fails
        // with IllegalArgumentException.
        assertTrue(runCatching { manager(store, Applier(SIGNATURE_INVALID)).requestLicense(app, "token", "product") }.isFailure)
        assertTrue(runCatching { manager(store, Applier(SIGNATURE_INVALID)).requestLicense(app, "token", " ") }.exceptionOrNull() is IllegalArgumentException)

        // The issued licence is Base64 text. The stored value is the decoded JSON, as the
        // assertion on store.text shows.
        val issued = Issuer(Base64.getEncoder().encodeToString("{\"license\":1}".toByteArray()))
        val capability = manager(store, Applier(SIGNATURE_INVALID), issued).requestLicense(app, "token", "product")
        // A refusal from the engine is returned in the capability, not thrown.
        assertEquals(SIGNATURE_INVALID, capability.authStatus)
        assertFalse(capability.isUsable)
        assertEquals("{\"license\":1}", store.text)

        val gone = Store(fileExists = false)
        val taken = Applier(SUCCESS)
        // SUCCESS on a missing file throws IllegalStateException after one clear and one delete.
        assertTrue(runCatching { manager(gone, taken, issued).requestLicense(app, "token", "product") }.exceptionOrNull() is IllegalStateException)
        assertEquals(listOf(1, 1), listOf(taken.cleared, gone.deleted))
    }

    @Test
    fun capabilityIsUsableOnlyWithSuccessAnExistingFileAndAnUnreachedExpiry() {
        val file = tmp.newFile().path
        // Epoch seconds, the same unit as expiresAtEpochSec.
        val now = System.currentTimeMillis() / 1000L
        fun cap(status: OfflineLicenseApplyStatus, expiry: Long?, path: String = file) =
            OfflineCapability(status, expiresAtEpochSec = expiry, modelBundleVersion = null, licenseFilePath = path)
        // An expiry 60 seconds ahead is usable, and a null expiry counts as none.
        assertTrue(cap(SUCCESS, now + 60).isUsable)
        assertTrue(cap(SUCCESS, null).isUsable)
        // An expiry equal to now is not usable, so it must lie after the current second.
        assertFalse(cap(SUCCESS, now).isUsable)
        // A path that does not exist makes the capability unusable even with SUCCESS and a future
        // expiry.
        assertFalse(cap(SUCCESS, now + 60, path = "$file.missing").isUsable)
        assertFalse(cap(SIGNATURE_INVALID, now + 60).isUsable)
    }
}
