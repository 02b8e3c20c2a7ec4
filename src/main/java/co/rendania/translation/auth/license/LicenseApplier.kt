/*
 * Hands a licence text to the offline engine, or clears the engine's licence state.
 */
package co.rendania.translation.auth.license

import android.content.Context
import co.rendania.offlinesdk.OfflineLicenseApplyStatus

interface LicenseApplier {
    fun applyLicense(context: Context, licenseText: String, productId: String): OfflineLicenseApplyStatus

    fun clearLicense(context: Context)
}
