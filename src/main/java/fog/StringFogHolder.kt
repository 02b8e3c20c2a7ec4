/*
 * Makes app.crypto2.StringFogHolder reachable as StringFogHolder in package fog.
 */
package fog

typealias StringFogHolder = app.crypto2.StringFogHolder
