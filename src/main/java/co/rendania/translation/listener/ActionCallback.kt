package co.rendania.translation.listener

import co.rendania.translation.model.Result

/**
 * Result of a room or channel update (locale, translate engine, scenario, speakers).
 */
interface ActionCallback {
    fun onSuccess(result: Result)
    fun onError(code: Int, e: Exception)
}
