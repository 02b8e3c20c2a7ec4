/*
 * Supplies a key to KeyManager callers by returning the public key from a DeviceKeys instance.
 */
package co.rendania.translation.auth.license

import app.device.DeviceKeys

internal class LicenseKeyProviderImpl(
    private val keyManager: DeviceKeys = DeviceKeys()
) : KeyManager {
    override fun fetchKey(): String {
        return DeviceKeys.getPublicKeyBase64()
    }
}
