package app.payload

import kotlinx.coroutines.CoroutineScope

// Coroutine body that hands the payload to the client.
fun DialogClient.processLambda(payload: String): suspend CoroutineScope.() -> Unit = { process(payload) }
