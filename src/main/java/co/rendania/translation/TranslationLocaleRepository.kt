/*
 * Fetches one provider's locale list from the room API and turns it into languages that each carry
 * at least one locale. When the call throws or returns a nonzero code, it falls back to the
 * caller's last snapshot and throws only if there is none. saveSnapshot then stores a changed,
 * nonempty response as JSON in KvStore under the caller's key.
 */
package co.rendania.translation

import app.crypto2.GsonHolder
import app.crypto2.LocaleSnapshotMapper
import app.crypto2.SnapshotStore
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkLocaleItem
import co.rendania.translation.model.TmkLocaleLanguage
import co.rendania.translation.model.TmkLocaleListResponse
import app.storage.KvStore

class TranslationLocaleRepository internal constructor(
    internal val roomApi: RoomApi = RoomApiClient(),
    internal val snapshotStore: SnapshotStore = GsonHolder(),
    internal val baseUrlProvider: () -> String = { TmkTranslationSDK.resolvedNetworkBaseURL() }
) {
    suspend fun fetchLocales(
        authSession: AuthSession,
        version: String?,
        snapshot: LocaleListSnapshot?
    ): TmkLocaleListResponse {
        val res = try {
            // A thrown exception goes through failWith with the transport error code, which passes
            // the same nonzero check as a backend code.
            roomApi.getLocaleList(authSession, version)
        } catch (e: Exception) {
            return failWith(
                authSession = authSession,
                snapshot = snapshot,
                code = ErrorCodes.NETWORK_TRANSPORT_ERROR,
                message = e.message,
                cause = e
            )
        }
        // A nonzero code means the backend rejected the request, even though transport succeeded.
        if (res.code != 0) {
            return failWith(
                authSession = authSession,
                snapshot = snapshot,
                code = res.code,
                message = res.message,
                cause = null
            )
        }
        val data = res.data

        // Null data or null lists become empty, and null variants are dropped.
        val languages = data?.languages.orEmpty().map { language ->
            val locales = language.locales.orEmpty().mapNotNull { variant ->
                variant?.let {
                    TmkLocaleItem(
                        code = it.code,
                        displayName = it.displayName
                    )
                }
            }

            TmkLocaleLanguage(
                code = language.code,
                displayName = language.displayName,
                locales = locales.ifEmpty {
                    // A language with no usable variants gets one locale made from its own code
                    // and name, so a language "en" with locales [null] ends up with locales [en].
                    listOf(TmkLocaleItem(language.code, language.displayName))
                }
            )
        }

        return TmkLocaleListResponse(
            version = data?.version,
            languages = languages
        )
    }

    fun hasLanguages(response: TmkLocaleListResponse): Boolean {
        // Any exception while reading the list yields false instead of propagating.
        return runCatching { response.languages.isNotEmpty() }.getOrDefault(false)
    }

    fun saveSnapshot(key: String, snapshot: LocaleListSnapshot?, response: TmkLocaleListResponse) {
        // With a null snapshot the response is compared to null and never matches, so the first
        // save always proceeds.
        if (response.version == snapshot?.version && response == snapshot?.response) {
            return
        }
        val next = LocaleListSnapshot(
            version = response.version,
            response = response,
            cachedAt = System.currentTimeMillis()
        )
        // The cast sits outside the try, so a store that is not a GsonHolder throws to the caller.
        val store = snapshotStore as GsonHolder
        try {
            // An empty response is never written, so the stored entry keeps the last nonempty
            // list.
            if (next.response.languages.isNotEmpty()) {
                val json = store.gson.toJson(LocaleSnapshotMapper.toDto(next))
                KvStore.putString(key, json)
            }
        } catch (e: Exception) {
            // Failing to cache the snapshot is not an error for the caller.
        }
    }

    private fun failWith(
        authSession: AuthSession,
        snapshot: LocaleListSnapshot?,
        code: Int,
        message: String?,
        cause: Exception?
    ): TmkLocaleListResponse {
        // Any cached response wins over every error code, and an exception is thrown only without
        // one.
        snapshot?.response?.let { return it }

        val providerName = authSession.name.lowercase()
        val detail = message.orEmpty()
        // For name "ALPHA", code 5 and a null message, this gives "fetch alpha locales failed:
        // code=5 message=".
        val detailMessage = "fetch $providerName locales failed: code=${code} message=$detail"
        // Both branches report NETWORK_BUSINESS_ERROR; only a nonzero code also carries the
        // backend code and message.
        throw if (code != 0) {
            TmkTranslationException.wrapBackend(
                backendBizCode = code,
                backendMessage = detail,
                errorCode = ErrorCodes.NETWORK_BUSINESS_ERROR,
                message = detailMessage,
                cause = cause
            )
        } else {
            TmkTranslationException.wrap(
                errorCode = ErrorCodes.NETWORK_BUSINESS_ERROR,
                message = detailMessage,
                cause = cause
            )
        }
    }
}
