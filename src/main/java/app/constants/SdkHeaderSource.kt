/*
 * Supplies the SDK's own request headers (device, version) that the HTTP interceptor adds.
 */
package app.constants

interface SdkHeaderSource {
    fun buildHeaders(): Map<String, String>
}
