/*
 * Runs shared online and offline authorization checks for many concurrent callers and reports one
 * summary per request. verify registers a request id under the current generation, then queues the
 * request as a waiter on an online or offline flight. Only the waiter that creates a flight starts
 * the supplied verifier, and every waiter queued in that generation receives its result. DEFAULT
 * and ALL run online then offline, ONLINE stops after the online stage, and OFFLINE tries the
 * cache, falling back to an online check plus a license check. reset and cancelRequest drop state
 * so late completions for stale flights or cancelled requests are ignored.
 */
package co.rendania.translation.auth

import co.rendania.translation.TmkAuthVerifyMode
import co.rendania.translation.auth.license.OfflineCapability
import app.crypto2.StringFogHolder

/**
 * The verifiers take a completion lambda, and a flight completes only when that lambda is invoked.
 * The cache verifier's Boolean says whether a usable cache exists. The token and capability
 * providers are read when a summary is built, not when the request starts.
 */
class AuthVerifier(
    private val onlineVerifier: (((Result<Unit>) -> Unit) -> Unit),
    private val offlineCacheVerifier: (((Result<Boolean>) -> Unit) -> Unit),
    private val offlineLicenseVerifier: (((Result<Unit>) -> Unit) -> Unit),
    private val tokenProvider: () -> String?,
    private val offlineCapabilityProvider: () -> OfflineCapability,
) {

    /**
     * Identifies one started verifier call. Equality covers both fields and id comes from
     * flightSeq, so a completion from an older flight never matches the current one, even within
     * the same generation.
     */
    internal data class Flight(
        val generation: Long,
        val id: Long,
    )

    private data class OnlineWaiter(
        val generation: Long,
        val requestId: Long,
        val callback: (Result<Unit>) -> Unit,
    )

    /**
     * Callbacks queued for the offline stage; each receives the shared outcome of the flight its
     * generation is waiting on.
     */
    private data class OfflineWaiter(
        val generation: Long,
        val requestId: Long,
        val callback: (OfflineStageOutcome) -> Unit,
    )

    /**
     * result is the offline-stage verdict; onlineResult is the online result that fed it, or null
     * when none ran, e.g. an OFFLINE request that hit the cache.
     */
    private data class OfflineStageOutcome(
        val result: Result<Unit>,
        val onlineResult: Result<Unit>?,
    )

    /**
     * Guards every field below; verifier calls and waiter callbacks run outside it.
     */
    private val lock = Any()
    private val onlineWaiters = mutableListOf<OnlineWaiter>()
    private val offlineWaiters = mutableListOf<OfflineWaiter>()
    /**
     * Ids still owed a summary. Removal from this set is what limits delivery to once per request
     * and silences cancelled requests.
     */
    private val pendingRequestIds = LinkedHashSet<Long>()
    /**
     * Bumped only by reset; any waiter, flight or completion carrying an older value is discarded.
     */
    private var generation = 0L
    private var requestSeq = 0L
    /**
     * At most one online and one offline flight exist at a time; null means the next waiter starts
     * a new verifier call.
     */
    private var onlineFlight: Flight? = null
    private var offlineFlight: Flight? = null
    private var flightSeq = 0L

    /**
     * Invalidates everything in progress without waiting for the verifiers. Their later
     * completions fail the generation check in completeOnlineFlight or completeOfflineFlight, and
     * no pending id is left to receive a summary.
     */
    fun reset() {
        synchronized(lock) {
            generation += 1L
            onlineFlight = null
            offlineFlight = null
            pendingRequestIds.clear()
            onlineWaiters.clear()
            offlineWaiters.clear()
        }
    }

    /**
     * The request loses its waiters and pending id, so it never gets onSummary. If no waiter of a
     * flight's generation remains, that flight is forgotten, its eventual completion is ignored,
     * and the next waiter starts a fresh call.
     */
    fun cancelRequest(requestId: Long) {
        synchronized(lock) {
            pendingRequestIds.remove(requestId)
            onlineWaiters.removeAll { waiter -> waiter.requestId == requestId }
            offlineWaiters.removeAll { waiter -> waiter.requestId == requestId }
            onlineFlight?.let { flight ->
                if (onlineWaiters.none { it.generation == flight.generation }) {
                    onlineFlight = null
                }
            }
            offlineFlight?.let { flight ->
                if (offlineWaiters.none { it.generation == flight.generation }) {
                    offlineFlight = null
                }
            }
        }
    }

    fun verify(
        mode: TmkAuthVerifyMode,
        onResult: ((Boolean, String?) -> Unit)?,
        onSummary: (AuthVerificationSummary) -> Unit,
    ): Long {
        // Generation and id are captured together under the lock so a concurrent reset cannot pair
        // a new id with an old generation. Ids start at 1 and grow by one per call.
        val context = synchronized(lock) {
            val requestGeneration = generation
            val requestId = ++requestSeq
            pendingRequestIds.add(requestId)
            requestGeneration to requestId
        }
        val requestGeneration = context.first
        val requestId = context.second
        when (mode) {
            TmkAuthVerifyMode.DEFAULT, TmkAuthVerifyMode.ALL -> {
                // 1. 先做远程授权；DEFAULT/ALL 需要保持“线上成功后 必须再做离线验证”的语义，
                //    因此 callback 里拿到 onlineResult 后，还会排入第二段 offline waiter。
                enqueueOnlineWaiter(requestGeneration, requestId) { onlineResult ->
                    handleOnlineResult(
                        onResult = onResult,
                        requestGeneration = requestGeneration,
                        requestId = requestId,
                        onSummary = onSummary,
                        mode = mode,
                        result = onlineResult,
                    )
                }
            }

            TmkAuthVerifyMode.ONLINE -> {
                // 2. ONLINE 只关心远程结果，不需要继续排离线队列。
                enqueueOnlineWaiter(requestGeneration, requestId) { onlineResult ->
                    finishOnlineStage(onResult = onResult, onSummary = onSummary, requestId = requestId, result = onlineResult)
                }
            }

            TmkAuthVerifyMode.OFFLINE -> {
                // 3. OFFLINE 直接进入离线阶段（缓存/证书）。
                enqueueOfflineWaiter(requestGeneration, requestId, null) { outcome ->
                    finishWithOutcome(onSummary = onSummary, requestId = requestId, outcome = outcome)
                }
            }

        }
        // Callers pass this id to cancelRequest. onResult, if given, fires only after the online
        // stage; onSummary fires at most once.
        return requestId
    }

    private fun enqueueOnlineWaiter(
        requestGeneration: Long,
        requestId: Long,
        callback: (Result<Unit>) -> Unit,
    ) {
        // 同一代内共享一次在线验证，只有新建的 flight 才真正发起请求。
        val (flight, shouldStart) = synchronized(lock) {
            // Returns without queuing when reset has run since verify or the request was
            // cancelled.
            if (requestGeneration != generation || !pendingRequestIds.contains(requestId)) return
            onlineWaiters += OnlineWaiter(requestGeneration, requestId, callback)
            // A flight from another generation is never reused; after reset a new flight replaces
            // it.
            val running = onlineFlight?.takeIf { it.generation == requestGeneration }
            if (running != null) {
                return@synchronized running to false
            }
            val created = Flight(generation = requestGeneration, id = ++flightSeq)
            onlineFlight = created
            created to true
        }
        // The verifier starts outside the lock; its completion may arrive on any thread, even
        // synchronously, and takes the lock itself.
        if (!shouldStart) return
        onlineVerifier { result -> completeOnlineFlight(flight, result) }
    }

    private fun enqueueOfflineWaiter(
        requestGeneration: Long,
        requestId: Long,
        onlineResult: Result<Unit>?,
        callback: (OfflineStageOutcome) -> Unit,
    ) {
        val (flight, shouldStart) = synchronized(lock) {
            if (requestGeneration != generation || !pendingRequestIds.contains(requestId)) return
            offlineWaiters += OfflineWaiter(requestGeneration, requestId, callback)
            // Joining waiters share the outcome of the flight's starter, including the
            // onlineResult that starter passed in, not their own.
            val running = offlineFlight?.takeIf { it.generation == requestGeneration }
            if (running != null) {
                return@synchronized running to false
            }
            val created = Flight(generation = requestGeneration, id = ++flightSeq)
            offlineFlight = created
            created to true
        }
        if (!shouldStart) return
        // A cache hit ends the stage successfully. A miss with an online success already known
        // goes straight to the license check; with no online result, an online check runs first. A
        // cache error ends the stage with that error.
        offlineCacheVerifier { cacheResult ->
            cacheResult.fold(
                onSuccess = { cacheAvailable ->
                    if (cacheAvailable) {
                        completeOfflineFlight(flight, OfflineStageOutcome(Result.success(Unit), onlineResult))
                    } else if (onlineResult != null) {
                        verifyOfflineLicense(requestGeneration, requestId, flight, onlineResult)
                    } else {
                        // 没有可用缓存且还没有在线结果时，先做在线验证再校验离线证书。
                        enqueueOnlineWaiter(requestGeneration, requestId, AuthResultCallback(this, requestGeneration, requestId, flight))
                    }
                },
                onFailure = { error ->
                    completeOfflineFlight(flight, OfflineStageOutcome(Result.failure(error), onlineResult))
                },
            )
        }
    }

    internal fun verifyOfflineLicense(
        requestGeneration: Long,
        requestId: Long,
        flight: Flight,
        onlineResult: Result<Unit>,
    ) {
        // Stops if reset or cancellation has hit the request that started this flight.
        val currentValid = synchronized(lock) {
            requestGeneration == generation && pendingRequestIds.contains(requestId)
        }
        if (!currentValid) return
        // 在线验证失败时不再校验证书，直接以在线错误结束离线阶段。
        if (onlineResult.isFailure) {
            // exceptionOrNull is non-null here because isFailure was just checked.
            completeOfflineFlight(
                flight,
                OfflineStageOutcome(Result.failure(onlineResult.exceptionOrNull()!!), onlineResult),
            )
            return
        }
        offlineLicenseVerifier { licenseResult ->
            completeOfflineFlight(flight, OfflineStageOutcome(licenseResult, onlineResult))
        }
    }

    private fun completeOnlineFlight(
        flight: Flight,
        result: Result<Unit>,
    ) {
        val callbacks = synchronized(lock) {
            // Ignores completions for a flight that was replaced, forgotten by cancelRequest, or
            // started before a reset.
            if (onlineFlight != flight || generation != flight.generation) return
            onlineFlight = null
            // All waiters of this generation are taken and removed in one step, then invoked after
            // the lock is released, so callbacks can queue further stages without holding it.
            val waiters = onlineWaiters.filter { it.generation == flight.generation }.map { it.callback }
            onlineWaiters.removeAll { it.generation == flight.generation }
            waiters
        }
        callbacks.forEach { it(result) }
    }

    private fun completeOfflineFlight(
        flight: Flight,
        outcome: OfflineStageOutcome,
    ) {
        val callbacks = synchronized(lock) {
            if (offlineFlight != flight || generation != flight.generation) return
            offlineFlight = null
            val waiters = offlineWaiters.filter { it.generation == flight.generation }.map { it.callback }
            offlineWaiters.removeAll { it.generation == flight.generation }
            waiters
        }
        callbacks.forEach { it(outcome) }
    }

    private fun handleOnlineResult(
        onResult: ((Boolean, String?) -> Unit)?,
        requestGeneration: Long,
        requestId: Long,
        onSummary: (AuthVerificationSummary) -> Unit,
        mode: TmkAuthVerifyMode,
        result: Result<Unit>,
    ) {
        // Blank tokens become null. onResult reports the online verdict immediately, before any
        // offline stage.
        val token = tokenProvider().takeUnless { it.isNullOrBlank() }
        onResult?.invoke(result.isSuccess, token)
        if (result.isFailure) {
            // An online failure ends DEFAULT/ALL at once with an online-only summary, whose
            // offline part stays Ready.
            deliverIfPending(onSummary, requestId, buildOutcome(token, result))
            return
        }

        // 4. DEFAULT/ALL 在线授权成功后不能直接结束，还要继续跑离线验证。
        enqueueOfflineWaiter(requestGeneration, requestId, result) { outcome ->
            finishDefaultMode(
                mode = mode,
                token = token,
                onSummary = onSummary,
                requestId = requestId,
                outcome = outcome,
            )
        }
    }

    /**
     * Builds the OFFLINE-mode summary. Online is Ready when no online check fed the outcome,
     * Pending when it succeeded, and Failure with its message otherwise; offline is Failure on any
     * stage error, else Pending. Example: cache miss and online fails with "x", so online and
     * offline both become Failure("x") and token and capability are null.
     */
    private fun finishWithOutcome(
        onSummary: (AuthVerificationSummary) -> Unit,
        requestId: Long,
        outcome: OfflineStageOutcome,
    ) {
        val result = outcome.result
        val resultError = result.exceptionOrNull()
        val onlineError = outcome.onlineResult?.exceptionOrNull()
        val authOnline = when {
            outcome.onlineResult == null -> AuthResult.Ready
            onlineError == null -> AuthResult.Pending
            else -> AuthResult.Failure(
                onlineError.message ?: StringFogHolder.impl.decrypt(
                    byteArrayOf(-25, 77, -109, -54, -96, 122, -15, 51, -59, 89, -109, -53, -86, 122, -91, 60, -57, 81, -117, -57, -95),
                    byteArrayOf(-90, 56, -25, -94, -59, 20, -123, 90),
                )
            )
        }
        val authOffline = when {
            resultError != null -> AuthResult.Failure(
                resultError.message ?: StringFogHolder.impl.decrypt(
                    byteArrayOf(92, 51, 61, -34, -106, -73, 107, 63, 95, 60, 56, -41, -111, -86, 107, 63, 114, 32, 47, -38, -33, -65, 111, 118, 127, 48, 63),
                    byteArrayOf(19, 85, 91, -78, -1, -39, 14, 31),
                )
            )
            else -> AuthResult.Pending
        }
        // The token is read only when online did not fail; the capability only when the stage
        // succeeded.
        val token = if (onlineError == null) tokenProvider().takeUnless { it.isNullOrBlank() } else null
        val capability = if (resultError == null) offlineCapabilityProvider() else null
        val summary = AuthVerificationSummary(
            online = authOnline,
            offline = authOffline,
            onlineToken = token,
            offlineCapability = capability,
            rawResult = result,
        )
        deliverIfPending(onSummary, requestId, summary)
    }

    /**
     * ONLINE mode reports to onResult, then delivers the online-only summary.
     */
    private fun finishOnlineStage(
        onResult: ((Boolean, String?) -> Unit)?,
        onSummary: (AuthVerificationSummary) -> Unit,
        requestId: Long,
        result: Result<Unit>,
    ) {
        val token = tokenProvider().takeUnless { it.isNullOrBlank() }
        onResult?.invoke(result.isSuccess, token)
        val summary = buildOutcome(token, result)
        deliverIfPending(onSummary, requestId, summary)
    }

    private fun finishDefaultMode(
        mode: TmkAuthVerifyMode,
        token: String?,
        onSummary: (AuthVerificationSummary) -> Unit,
        requestId: Long,
        outcome: OfflineStageOutcome,
    ) {
        // Online is always Pending here because this runs only after this request's online
        // success. A failed offline stage marks offline as Failure; DEFAULT still reports
        // rawResult as success while ALL reports the error. Example: the license check fails with
        // E, so DEFAULT gives offline Failure and rawResult success, ALL gives rawResult
        // failure(E), and capability is null in both.
        val result = outcome.result
        val error = result.exceptionOrNull()
        val authOnline = AuthResult.Pending
        val authOffline = when {
            error != null -> AuthResult.Failure(
                error.message ?: StringFogHolder.impl.decrypt(
                    byteArrayOf(-125, -43, -124, 80, 99, 9, 35, -47, -128, -38, -127, 89, 100, 20, 35, -47, -83, -58, -106, 84, 42, 1, 39, -104, -96, -42, -122),
                    byteArrayOf(-52, -77, -30, 60, 10, 103, 70, -15),
                )
            )
            else -> authOnline
        }
        val capability = if (error == null) offlineCapabilityProvider() else null
        val mappedResult = when {
            error == null -> Result.success(Unit)
            mode == TmkAuthVerifyMode.DEFAULT -> Result.success(Unit)
            else -> Result.failure(error)
        }
        val summary = AuthVerificationSummary(
            online = authOnline,
            offline = authOffline,
            onlineToken = token,
            offlineCapability = capability,
            rawResult = mappedResult,
        )
        deliverIfPending(onSummary, requestId, summary)
    }

    /**
     * Online-only summary: success gives Pending with the token, failure gives Failure with the
     * error's message or a fixed fallback and no token. Offline is Ready because no offline stage
     * ran.
     */
    private fun buildOutcome(
        token: String?,
        result: Result<Unit>,
    ): AuthVerificationSummary {
        val error = result.exceptionOrNull()
        val authOnline = when {
            error == null -> AuthResult.Pending
            else -> AuthResult.Failure(
                error.message ?: StringFogHolder.impl.decrypt(
                    byteArrayOf(-51, -99, -42, 121, 21, 30, -82, 17, -17, -119, -42, 120, 31, 30, -6, 30, -19, -127, -50, 116, 20),
                    byteArrayOf(-116, -24, -94, 17, 112, 112, -38, 120),
                )
            )
        }
        val onlineToken = if (error == null) token else null
        return AuthVerificationSummary(
            online = authOnline,
            offline = AuthResult.Ready,
            onlineToken = onlineToken,
            offlineCapability = null,
            rawResult = result,
        )
    }

    private fun deliverIfPending(
        onSummary: (AuthVerificationSummary) -> Unit,
        requestId: Long,
        summary: AuthVerificationSummary,
    ) {
        val pending = synchronized(lock) {
            // remove returns true only for the first caller, so a request gets onSummary once and
            // never after cancelRequest or reset. The summary callback runs outside the lock.
            pendingRequestIds.remove(requestId)
        }
        if (pending) {
            onSummary(summary)
        }
    }

}
