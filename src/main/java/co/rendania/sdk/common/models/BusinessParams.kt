/*
 * Business connection settings with fixed Gson keys; omitted arguments fall back to the default
 * endpoint, the configured default URL and an empty token.
 */
package co.rendania.sdk.common.models

import com.google.gson.annotations.SerializedName
import app.config.ServerConfig
import app.api.ApiEndpoint

class BusinessParams(
    @SerializedName("tmkProjectType") val tmkProjectType: ApiEndpoint = ApiEndpoint.DEFAULT,
    @SerializedName("businessUrl") val businessUrl: String = ServerConfig.defaultUrl,
    @SerializedName("businessToken") val businessToken: String = ""
)
