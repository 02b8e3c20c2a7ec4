/*
 * Ok carries any value, null included; Err carries an integer code and a message.
 */
package app.result

sealed class ApiResult {
	data class Ok(val value: Any?) : ApiResult()
	data class Err(val errorCode: Int, val message: String) : ApiResult()
}
