/*
 * Fetches the locale list off the main thread and reports the outcome to a TmkLocaleListCallback
 * on the main thread, unless the shared CancelableCallback has been canceled. invoke runs the
 * fetch on the IO dispatcher, then posts either the response or a normalized
 * TmkTranslationException through runOnMain to the private handlers. The cancel flag is checked
 * before posting and again inside each handler, because cancellation can happen between the post
 * and its delivery.
 */
package co.rendania.translation

import app.cancel.CancelableCallback
import app.cancel.MainThreadDispatcher
import crypto.StringFogHolder
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.listener.TmkLocaleListCallback
import co.rendania.translation.model.TmkLocaleListResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocaleListFetcher(
    private val session: AuthSession,
    private val version: String?,
    private val state: CancelableCallback,
    private val callback: TmkLocaleListCallback
) {
    suspend operator fun invoke() {
        // runCatching catches every Throwable, including coroutine CancellationException, so all
        // outcomes reach the filters below instead of escaping invoke.
        runCatching {
            val repository = LocaleRepositoryHolder.repository
            withContext(Dispatchers.IO) {
                LocaleListLoader(session, repository, version).execute()
            }
        }.onSuccess { response ->
            if (state.canceled.get()) return@onSuccess
            MainThreadDispatcher.runOnMain {
                onLocaleListSuccess(state, callback, response)
            }
        }.onFailure { error ->
            if (state.canceled.get() || error is CancellationException) return@onFailure
            // Any other error type gives a null code here; NETWORK_BUSINESS_ERROR and the decrypted
            // message go to normalizeError with it, along with the original error.
            val exception = error as? TmkTranslationException
            val failure = TmkTranslationSDK.normalizeError(
                exception?.errorCode,
                ErrorCodes.NETWORK_BUSINESS_ERROR,
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-27, 125, -123, -116, 68, -28, 2, -43, -32, 121, -99, -118, 95, -28, 8, -37, -22, 116, -108, -117),
                    byteArrayOf(-125, 24, -15, -17, 44, -60, 110, -70)
                ),
                error
            )
            MainThreadDispatcher.runOnMain {
                onLocaleListError(state, callback, failure)
            }
        }
    }

    private fun onLocaleListSuccess(
        state: CancelableCallback,
        callback: TmkLocaleListCallback,
        response: TmkLocaleListResponse
    ) {
        // Checked again because cancel may be set after the post.
        if (state.canceled.get()) return
        callback.onSuccess(response)
    }

    private fun onLocaleListError(
        state: CancelableCallback,
        callback: TmkLocaleListCallback,
        error: TmkTranslationException
    ) {
        if (state.canceled.get()) return
        callback.onError(error.errorCode, error)
    }
}
