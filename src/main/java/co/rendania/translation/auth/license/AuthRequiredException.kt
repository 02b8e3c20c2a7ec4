/*
 * A licence request that needs a fresh sign-in; LicenseManager passes it on unwrapped.
 */
package co.rendania.translation.auth.license

class AuthRequiredException : Exception()
