/*
 * Three aliases, all naming app.crypto2.StringFogHolder, in package crypto.
 */
package crypto

typealias StringFogHolder = app.crypto2.StringFogHolder
typealias StringDecryptor = app.crypto2.StringFogHolder
typealias StringCipherHolder = app.crypto2.StringFogHolder
