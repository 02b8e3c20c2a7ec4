/*
 * Stand-in for StatTracker of the maker's stats SDK: hands an event to the service set in
 * StatServiceFactory (none set: the event is dropped).
 */
package co.rendania.stat

object StatTracker {
    @JvmStatic
    fun trackEvent(eventName: String, category: String, properties: HashMap<String, Any?>) {
        StatServiceFactory.service?.record(eventName, category, properties)
    }
}
