package app.result

import app.payload.RtmEventHandler

/**
 * A message channel client: login creates it for a user of an app, hands its events to the handler
 * and logs it in with the token, reporting the outcome to the callback; logout ends it and reports
 * the outcome.
 */
interface Channel {
    fun login(appId: String, token: String, uid: String, handler: RtmEventHandler, callback: ChannelResultCallback): Boolean
    fun logout(callback: ChannelResultCallback)
}
