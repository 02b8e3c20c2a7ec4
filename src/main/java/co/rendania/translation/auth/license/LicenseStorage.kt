/*
 * Where the issued licence is kept between runs; productId is the secret the stored value is
 * sealed with.
 */
package co.rendania.translation.auth.license

import android.content.Context
import java.io.File

interface LicenseStorage {
    fun getLicenseFile(appContext: Context): File

    fun hasLicense(appContext: Context): Boolean

    fun readValue(appContext: Context, productId: String): String

    fun writeValue(appContext: Context, productId: String, value: String)

    fun deleteLicense(appContext: Context)
}
