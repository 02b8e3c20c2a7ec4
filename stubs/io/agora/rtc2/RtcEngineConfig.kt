/*
 * Stand-in for Agora's io.agora.rtc2.RtcEngineConfig: the settings RtcEngine.create reads.
 */
package io.agora.rtc2

import android.content.Context

/**
 * Mutable settings fields, with log options in a nested LogConfig.
 */
class RtcEngineConfig {
    @JvmField var mContext: Context? = null
    @JvmField var mAppId: String? = null
    @JvmField var mChannelProfile: Int = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
    @JvmField var mAudioScenario: Int = 0
    @JvmField var mAreaCode: Int = -1
    @JvmField var mEventHandler: IRtcEngineEventHandler? = null
    @JvmField var mLogConfig: LogConfig = LogConfig()

    class LogConfig {
        @JvmField var filePath: String? = null
        @JvmField var fileSizeInKB: Int = -1
        @JvmField var level: Int = 0
    }
}
