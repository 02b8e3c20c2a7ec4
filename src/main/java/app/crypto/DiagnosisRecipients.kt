package app.crypto

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Who can read the encrypted diagnosis files: the EC public keys of the recipients, the compression
 * mode ([compression]), the plaintext size of one sealed frame ([chunkSize]) and the label written into
 * every file header.
 */
data class DiagnosisRecipients(
    val recipients: List<EnvelopeSealer.Recipient>,
    val compression: String,
    val chunkSize: Int,
    val label: String,
) {
    /** [config] is null when no usable key was given; [recipientNames] are the kids of the keys taken. */
    class Setup(val config: DiagnosisRecipients?, val recipientNames: List<String>)

    companion object {
        const val DEFAULT_CHUNK_SIZE = 64 * 1024

        /** Takes the host app's key and the embedded key (Base64 X.509 or PEM); unreadable ones are skipped. */
        fun create(label: String, chunkSize: Int, hostPublicKey: String?, defaultKey: String?): Setup {
            val recipients = listOfNotNull(hostPublicKey, defaultKey).mapNotNull { text ->
                runCatching {
                    val der = Base64.getMimeDecoder().decode(text.lines().filterNot { it.startsWith("-----") }.joinToString(""))
                    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)) as ECPublicKey
                    val kid = MessageDigest.getInstance("SHA-256").digest(der).take(8).joinToString("") { "%02x".format(it) }
                    EnvelopeSealer.Recipient(kid, key)
                }.getOrNull()
            }.distinctBy { it.kid }
            val config = if (recipients.isEmpty()) null else DiagnosisRecipients(recipients, EnvelopeSealer.DEFLATE_COMPRESSION, chunkSize, label)
            return Setup(config, recipients.map { it.kid })
        }
    }
}
