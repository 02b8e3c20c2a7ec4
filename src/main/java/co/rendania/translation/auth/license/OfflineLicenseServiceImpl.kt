/*
 * Adapts OfflineAuthManager to LicenseApplier. Applying a raw JSON license under a given file name
 * and clearing stored license auth both pass straight to the SDK.
 */
package co.rendania.translation.auth.license

import android.content.Context
import co.rendania.offlinesdk.OfflineAuthManager
import co.rendania.offlinesdk.OfflineLicenseApplyStatus

internal object OfflineLicenseServiceImpl : LicenseApplier {
    override fun applyLicense(context: Context, authFileName: String, rawJson: String): OfflineLicenseApplyStatus {
        return OfflineAuthManager.applyLicenseRawJson(context, authFileName, rawJson)
    }

    override fun clearLicense(context: Context) {
        OfflineAuthManager.clearLicenseAuth(context)
    }
}
