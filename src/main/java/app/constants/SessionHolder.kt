/*
 * Holds the header source the HTTP interceptor reads; SDK init installs it. While it is null the
 * interceptor adds only the common headers and does not refresh tokens.
 */
package app.constants

object SessionHolder {
    @Volatile
    var source: SdkHeaderSource? = null
}
