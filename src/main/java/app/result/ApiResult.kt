/*
 * Ok carries any value, null included; Error carries an integer code and a message.
 */
package app.result

sealed class ApiResult<out T> {
	data class Ok<out T>(val value: T) : ApiResult<T>()
	data class Error(val errorCode: Int, val message: String) : ApiResult<Nothing>()
}
