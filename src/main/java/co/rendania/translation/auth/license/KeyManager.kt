/*
 * Supplies the device public key a licence is issued for.
 */
package co.rendania.translation.auth.license

interface KeyManager {
    fun fetchKey(): String
}
