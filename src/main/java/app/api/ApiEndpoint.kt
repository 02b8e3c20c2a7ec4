/*
 * Project/environment a set of service addresses belongs to (ServerConfig.updateUrl, the engine's
 * BusinessParams). Production is the only one the code names; DEFAULT points at it.
 */
package app.api

enum class ApiEndpoint {
    Production;

    companion object {
        @JvmField val DEFAULT = Production
    }
}
