/*
 * Token refresh step of RoomApiClient.executeWithRetry: fetches a fresh user token under the
 * token manager's lock, the same way TokenRefreshInterceptor does, and returns it (null or blank
 * when no token could be had).
 */
package app.net

import co.rendania.translation.auth.AuthTokenManager

internal class TokenRefreshAction {
    operator fun invoke(): String? = synchronized(AuthTokenManager.lock) {
        AuthTokenManager().fetchToken()
    }.userToken
}
