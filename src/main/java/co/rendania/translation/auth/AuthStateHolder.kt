/*
 * Keeps one UserAuthSnapshot in an AtomicReference and replaces it whole on each update. Each
 * update method swaps in a copy that changes only its own fields, so online and offline results
 * are set independently and in any order.
 */
package co.rendania.translation.auth

import co.rendania.translation.auth.license.OfflineCapability
import java.util.concurrent.atomic.AtomicReference

class AuthStateHolder {
    /**
     * Begins with a null token and both results Ready.
     */
    private val state = AtomicReference(UserAuthSnapshot())

    fun updateOnlineAuthAndToken(
        onlineAuth: AuthResult,
        token: String?,
    ) {
        // updateAndGet may rerun the lambda under contention, so it only copies and has no side
        // effects.
        state.updateAndGet { it.withTokenAndOnlineAuth(token = token, onlineAuth = onlineAuth) }
    }

    fun updateOfflineAuth(
        offlineAuth: AuthResult,
        offlineCapability: OfflineCapability?,
    ) {
        state.updateAndGet {
            it.withOfflineAuth(
                offlineAuth = offlineAuth,
                offlineCapability = offlineCapability,
            )
        }
    }

    fun updateToken(token: String) {
        // Changes the token alone, keeping the current onlineAuth.
        state.updateAndGet { it.withToken(token = token) }
    }

    private companion object {
        fun UserAuthSnapshot.withTokenAndOnlineAuth(
            token: String?,
            onlineAuth: AuthResult,
        ): UserAuthSnapshot {
            return copy(
                token = token,
                onlineAuth = onlineAuth,
            )
        }

        fun UserAuthSnapshot.withOfflineAuth(
            offlineAuth: AuthResult,
            offlineCapability: OfflineCapability?,
        ): UserAuthSnapshot {
            return copy(
                offlineAuth = offlineAuth,
                offlineCapability = offlineCapability,
            )
        }

        fun UserAuthSnapshot.withToken(token: String?): UserAuthSnapshot {
            return copy(token = token)
        }
    }

}
