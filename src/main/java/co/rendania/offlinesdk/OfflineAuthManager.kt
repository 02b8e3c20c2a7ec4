/*
 * Manages the offline license for the SDK: it applies a license from a file path or from raw JSON,
 * checks whether a valid one is present, and clears stored authorization. Every method except the
 * local file removal in clearAuth first calls SdkInitializer.initialize with the application
 * context before using TmkOfflineSdk, so callers need no separate setup step. The two apply
 * methods convert the SDK's status into an OfflineLicenseApplyStatus.
 */
package co.rendania.offlinesdk

import android.content.Context
import co.rendania.offline.TmkOfflineSdk
import app.crypto2.StringFogHolder
import java.io.File
import util2.SdkInitializer

object OfflineAuthManager {
    @JvmField
    val authFileName = StringFogHolder.Decryptor.decrypt(byteArrayOf(0x22.toByte(), 0x02.toByte(), 0x76.toByte(), 0x3B.toByte(), 0x65.toByte(), 0x7B.toByte(), 0xFF.toByte(), 0x56.toByte(), 0x09.toByte(), 0x0C.toByte(), 0x7C.toByte(), 0x07.toByte(), 0x6C.toByte(), 0x6B.toByte(), 0xA5.toByte(), 0x5A.toByte(), 0x37.toByte(), 0x1B.toByte()), byteArrayOf(0x56.toByte(), 0x6F.toByte(), 0x1D.toByte(), 0x64.toByte(), 0x04.toByte(), 0x0E.toByte(), 0x8B.toByte(), 0x3E.toByte()))

    /**
     * Unlike authFileName, this value is decrypted again on every call.
     */
    fun getDeviceKeyTag(): String = StringFogHolder.Decryptor.decrypt(byteArrayOf(0x41.toByte(), 0x85.toByte(), 0x19.toByte(), 0x04.toByte(), 0x94.toByte(), 0xAB.toByte(), 0x26.toByte(), 0x1B.toByte(), 0x47.toByte(), 0x9E.toByte(), 0x43.toByte(), 0x1C.toByte(), 0x98.toByte(), 0xE8.toByte(), 0x30.toByte(), 0x11.toByte(), 0x43.toByte(), 0x99.toByte(), 0x19.toByte(), 0x03.toByte(), 0x99.toByte(), 0xAD.toByte(), 0x6D.toByte(), 0x14.toByte(), 0x47.toByte(), 0x9C.toByte(), 0x5E.toByte(), 0x13.toByte(), 0x98.toByte(), 0x99.toByte(), 0x28.toByte(), 0x15.toByte(), 0x5B.toByte()), byteArrayOf(0x22.toByte(), 0xEA.toByte(), 0x37.toByte(), 0x70.toByte(), 0xFD.toByte(), 0xC6.toByte(), 0x43.toByte(), 0x70.toByte()))

    fun clearAuth(context: Context) {
        // getExternalFilesDir returns null when external storage is unavailable, so the lookup
        // falls back to the internal files directory.
        val cacheDir = context.getExternalFilesDir(null) ?: context.filesDir
        val authFile = File(cacheDir, authFileName)
        // A missing file is a no-op, and the result of delete is ignored.
        if (authFile.exists()) {
            authFile.delete()
        }

        // The SDK state is cleared even when no local file existed.
        clearLicenseAuth(context)
    }

    fun applyLicenseFile(context: Context, licenseFilePath: String, clientSecret: String): OfflineLicenseApplyStatus {
        val appContext = context.applicationContext
        SdkInitializer.initialize(appContext)
        val status = TmkOfflineSdk.applyLicense(licenseFilePath, clientSecret)
        return OfflineLicenseApplyStatus.fromAuthStatus(status)
    }

    fun applyLicenseRawJson(
        context: Context,
        rawJson: String,
        clientSecret: String
    ): OfflineLicenseApplyStatus {
        // Input that is empty or only whitespace returns EMPTY_CONTENT without initializing or
        // calling the SDK.
        if (rawJson.isBlank()) {
            return OfflineLicenseApplyStatus.EMPTY_CONTENT
        }
        val appContext = context.applicationContext
        SdkInitializer.initialize(appContext)
        val status = TmkOfflineSdk.applyLicenseRawJson(rawJson, clientSecret)
        return OfflineLicenseApplyStatus.fromAuthStatus(status)
    }

    fun hasValidLicense(context: Context): Boolean {
        SdkInitializer.initialize(context.applicationContext)
        return TmkOfflineSdk.hasValidLicense()
    }

    fun clearLicenseAuth(context: Context) {
        SdkInitializer.initialize(context.applicationContext)
        TmkOfflineSdk.clearAuthState()
    }
}
