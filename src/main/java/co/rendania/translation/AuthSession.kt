/*
 * What a locale list request starts from: the shared TranslationLocaleRepository, and the session
 * kind (online or offline catalog) that picks the request and the snapshot cache key.
 */
package co.rendania.translation

import app.crypto2.LocaleSnapshotMapper

internal object LocaleRepositoryHolder {
    val repository: TranslationLocaleRepository by lazy { TranslationLocaleRepository() }
}

enum class AuthSession {
    ONLINE,
    OFFLINE;

    /** KvStore key of this session's locale snapshot for the given server address. */
    internal fun snapshotKey(baseUrl: String?): String = "${name}_${LocaleSnapshotMapper.normalizeKey(baseUrl)}"
}
