/*
 * Gives the cipher package two names for the one app.crypto2.StringFogHolder type.
 */
package cipher

typealias StringCipherHolder = app.crypto2.StringFogHolder
typealias StringCipher = app.crypto2.StringFogHolder
