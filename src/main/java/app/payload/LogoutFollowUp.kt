/*
 * Follow-up ClosedChannelLogoutCallback launches when an RTM client that DialogClient has replaced
 * or closed is logged out: either way, the client is forgotten if it is still the current one of
 * that attempt, so no later call reaches it.
 */
package app.payload

import app.result.Channel

internal fun forgetLoggedOutChannel(channel: Channel, attempt: Int) = DialogClient.forgetChannel(channel, attempt)
