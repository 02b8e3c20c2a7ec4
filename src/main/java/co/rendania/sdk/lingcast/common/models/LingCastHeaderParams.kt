/*
 * Carries four device and app identifiers that Gson serializes under identical keys; every field
 * defaults to empty, so construction with no arguments is allowed.
 */
package co.rendania.sdk.lingcast.common.models

import com.google.gson.annotations.SerializedName

class LingCastHeaderParams constructor(
    @SerializedName("rendaniaDeviceModel")
    var rendaniaDeviceModel: String = "",
    @SerializedName("rendaniaDeviceMode")
    var rendaniaDeviceMode: String = "",
    @SerializedName("rendaniaAppVersion")
    var rendaniaAppVersion: String = "",
    @SerializedName("rendaniaDeviceId")
    var rendaniaDeviceId: String = "",
) {
}
