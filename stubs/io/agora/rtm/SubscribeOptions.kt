/*
 * Stand-in for Agora's io.agora.rtm.SubscribeOptions: whether a subscription delivers messages.
 */
package io.agora.rtm

class SubscribeOptions {
    private var withMessage: Boolean = true

    fun setWithMessage(withMessage: Boolean) {
        this.withMessage = withMessage
    }
}
