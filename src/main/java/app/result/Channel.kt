package app.result

import app.payload.RtmEventHandler

/**
 * A message channel client: login creates it for a user and hands its events to the handler;
 * logout ends it and reports the outcome.
 */
interface Channel {
    fun login(token: String, uid: String, handler: RtmEventHandler): Boolean
    fun logout(callback: ResultCallback2)
}
