/*
 * Immutable data carrier for the results of DeviceSignalsFactory.createSignals, compared by value.
 */
package app.device

import co.rendania.translation.auth.model.AuthTokenIssueRequest

data class DeviceSignals(
    val keyThumbprint: String,
    val vendorScopedIdHash: String,
    val profile: AuthTokenIssueRequest.Device.Profile
)
