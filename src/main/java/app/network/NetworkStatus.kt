/*
 * The kind of default network NetworkStateMonitor reports: none, unavailable, Wi-Fi (Ethernet
 * included) or cellular.
 */
package app.network

enum class NetworkStatus { NONE, UNAVAILABLE, WIFI, CELLULAR }
