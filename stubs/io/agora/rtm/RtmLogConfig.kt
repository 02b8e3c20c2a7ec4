/*
 * Stand-in for Agora's io.agora.rtm.RtmLogConfig: log file path, size and level of an RtmClient.
 */
package io.agora.rtm

class RtmLogConfig(
    val filePath: String,
    val fileSizeInKB: Int,
    val level: RtmConstants.RtmLogLevel,
)
