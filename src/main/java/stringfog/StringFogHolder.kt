/*
 * Two aliases, StringFogHolder and StringFog, both for app.crypto2.StringFogHolder.
 */
package stringfog

typealias StringFogHolder = app.crypto2.StringFogHolder
typealias StringFog = app.crypto2.StringFogHolder
