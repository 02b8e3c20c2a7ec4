/*
 * The licence service rejected the request with one of its business codes (1002..1005).
 */
package auth.api

class BusinessException(val businessCode: Int, message: String?) : Exception(message)
