/*
 * Holds an app id plus a channel profile, audio scenario and area code, each set to -1 when not
 * given.
 */
package app.result

import app.crypto2.StringFogHolder

data class RtcEngineParams(
        val appId: String,
        val channelProfile: Int = -1,
        val audioScenario: Int = -1,
        val areaCode: Int = -1,
    ) {
        companion object {
            @JvmField
            val DEFAULT_APP_ID: String = StringFogHolder.stringFog.decrypt(
                byteArrayOf(
                    -87, -82, -24, 16, -112, -52, -128, -47,
                    -14, -83, -21, 66, -100, -60, -124, -126,
                    -88, -81, -67, 25, -54, -54, -41, -41,
                    -88, -94, -22, 16, -97, -50, -124, -42
                ),
                byteArrayOf(-112, -101, -40, 33, -88, -3, -30, -76)
            )
        }
    }
