/*
 * Stand-in for StatServiceFactory of the maker's stats SDK: holds the stats service StatTracker uses.
 */
package co.rendania.stat

object StatServiceFactory {
    @Volatile internal var service: FTStatManager? = null

    @JvmStatic
    fun set(service: FTStatManager) {
        this.service = service
    }
}
