/*
 * A licence request that failed on the network; LicenseManager passes it on unwrapped.
 */
package co.rendania.translation.auth.license

class NetworkException : Exception()
