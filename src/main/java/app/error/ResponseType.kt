/*
 * A failed backend reply: its code and message, carried by ResponseException.
 */
package app.error

data class ResponseType(val code: Int, val msg: String)
