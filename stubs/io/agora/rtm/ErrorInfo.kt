/*
 * Stand-in for Agora's io.agora.rtm.ErrorInfo: the code, operation and reason of a failed RTM call.
 */
package io.agora.rtm

class ErrorInfo(val errorCode: Int, val operation: String, val errorReason: String) {
    override fun toString(): String = "ErrorInfo {errorCode: $errorCode, reason: $errorReason, operation: $operation}"
}
