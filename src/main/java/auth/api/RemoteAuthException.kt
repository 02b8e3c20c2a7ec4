/*
 * The licence service refused the bearer token (business code 1007).
 */
package auth.api

class RemoteAuthException(val code: Int, val reason: String?) : Exception(reason)
