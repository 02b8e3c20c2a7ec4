package crypto

/**
 * The maker's public key for encrypted diagnosis logs. It can't be had here, so none is embedded:
 * with encryption on, only a key the host app gives (TmkTransGlobalConfig diagnosisPublicKey) is used.
 */
object EmbeddedKeys {
    val defaultKey: String? = null
}
