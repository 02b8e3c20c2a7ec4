/*
 * Unit tests for AuthVerifier with its three stages replaced by lambdas. Each lambda logs its name
 * in calls and answers at once, except that a null online result parks the callback in
 * pendingOnline. run clears the log, calls verify, and returns the summary captured synchronously,
 * or null while the flight is still open. The tests cover stage order per mode and how an offline
 * failure affects the raw result in DEFAULT versus ALL. They also check that waiters share one
 * online call and that cancelRequest and reset keep summaries from reaching callbacks.
 */
package co.rendania.translation.auth

import co.rendania.offlinesdk.OfflineLicenseApplyStatus
import co.rendania.translation.TmkAuthVerifyMode
import co.rendania.translation.auth.license.OfflineCapability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthVerifierTest {
    private val calls = mutableListOf<String>()
    private val pendingOnline = mutableListOf<(Result<Unit>) -> Unit>()
    /**
     * A SUCCESS capability returned by offlineCapabilityProvider and expected back in summaries.
     */
    private val capability = OfflineCapability(OfflineLicenseApplyStatus.SUCCESS, expiresAtEpochSec = null, modelBundleVersion = null, licenseFilePath = "x")

    /** Stages answer at once with the given results; a null online result leaves the online stage pending. */
    private fun verifier(online: Result<Unit>? = Result.success(Unit), cache: Result<Boolean> = Result.success(false), license: Result<Unit> = Result.success(Unit)) =
        AuthVerifier(
            onlineVerifier = { cb -> calls += "online"; if (online == null) pendingOnline += cb else cb(online) },
            offlineCacheVerifier = { cb -> calls += "cache"; cb(cache) },
            offlineLicenseVerifier = { cb -> calls += "license"; cb(license) },
            tokenProvider = { "token" },
            offlineCapabilityProvider = { capability },
        )

    private fun run(verifier: AuthVerifier, mode: TmkAuthVerifyMode): AuthVerificationSummary? {
        calls.clear()
        var summary: AuthVerificationSummary? = null
        // summary is set only if verify completes before returning. A pending online stage leaves
        // it null.
        verifier.verify(mode, null) { summary = it }
        return summary
    }

    @Test
    fun eachModeRunsItsStagesInOrder() {
        // DEFAULT runs online, cache, then license. Its summary shows both online and offline as
        // Pending, token "token", the capability and a successful raw result.
        val default = run(verifier(), TmkAuthVerifyMode.DEFAULT)!!
        assertEquals(listOf("online", "cache", "license"), calls)
        assertEquals(AuthVerificationSummary(AuthResult.Pending, AuthResult.Pending, "token", capability, Result.success(Unit)), default)

        // ONLINE runs only the online stage and reports offline as Ready.
        assertEquals(AuthResult.Ready, run(verifier(), TmkAuthVerifyMode.ONLINE)!!.offline)
        assertEquals(listOf("online"), calls)

        // OFFLINE with a cache hit (true) stops after the cache stage and reports online as Ready.
        assertEquals(AuthResult.Ready, run(verifier(cache = Result.success(true)), TmkAuthVerifyMode.OFFLINE)!!.online)
        assertEquals(listOf("cache"), calls)

        // A cache miss makes OFFLINE go on to online, then license.
        run(verifier(), TmkAuthVerifyMode.OFFLINE)
        assertEquals(listOf("cache", "online", "license"), calls)

        // When online fails in OFFLINE, license never runs and the failure message becomes the
        // offline result.
        val offlineOnlineFailed = run(verifier(online = Result.failure(IllegalStateException("denied"))), TmkAuthVerifyMode.OFFLINE)!!
        assertEquals(listOf("cache", "online"), calls)
        assertEquals(AuthResult.Failure("denied"), offlineOnlineFailed.offline)

        // DEFAULT stops after a failed online stage, and the raw result is a failure.
        assertTrue(run(verifier(online = Result.failure(IllegalStateException("denied"))), TmkAuthVerifyMode.DEFAULT)!!.rawResult.isFailure)
        assertEquals(listOf("online"), calls)
    }

    @Test
    fun allPropagatesAnOfflineFailureThatDefaultOnlyRecords() {
        val failing = verifier(license = Result.failure(IllegalStateException("refused")))
        val default = run(failing, TmkAuthVerifyMode.DEFAULT)!!
        assertEquals(AuthResult.Failure("refused"), default.offline)
        // DEFAULT records the license failure in offline but keeps the raw result successful; ALL
        // makes it the raw result.
        assertTrue(default.rawResult.isSuccess)
        assertEquals("refused", run(failing, TmkAuthVerifyMode.ALL)!!.rawResult.exceptionOrNull()!!.message)
    }

    @Test
    fun waitersShareAFlightAndCancelOrResetSilenceThem() {
        val verifier = verifier(online = null)
        val summaries = mutableListOf<Int>()
        // The value returned by verify is the handle passed to cancelRequest.
        val first = verifier.verify(TmkAuthVerifyMode.ONLINE, null) { summaries += 1 }
        verifier.verify(TmkAuthVerifyMode.ONLINE, null) { summaries += 2 }
        // The second waiter joins the same flight, so only one online callback is parked.
        assertEquals(1, pendingOnline.size)
        verifier.cancelRequest(first)
        // Completing the parked callback notifies only waiter 2, because waiter 1 was cancelled.
        pendingOnline.removeAt(0)(Result.success(Unit))
        assertEquals(listOf(2), summaries)

        verifier.verify(TmkAuthVerifyMode.ONLINE, null) { summaries += 3 }
        // After reset, completing the old flight's callback does not reach waiter 3.
        verifier.reset()
        pendingOnline.removeAt(0)(Result.success(Unit))
        assertEquals(listOf(2), summaries)
    }
}
