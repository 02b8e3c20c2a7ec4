/*
 * Signals an invalid session argument as an IllegalArgumentException carrying only a message.
 */
package app.payload

class SessionArgumentException(message: String) : IllegalArgumentException(message)
