package app.diagnosis2

import app.crypto2.StringFogHolder
import kotlin.jvm.internal.FunctionReferenceImpl
import app.logging.AppLogger

/**
 * Bound function reference that runs a block through AppLogger.writer.runAsync.
 */
class RunAsyncFunction(
    receiver: Any?
): FunctionReferenceImpl(1, receiver, AppLogger::class.java,
    StringFogHolder.Decryptor.decrypt(
        byteArrayOf(120, 9, -55, -83, -78, 26, 23, 18, 95, 18, -45, -87, -70, 13, 21, 22),
        byteArrayOf(28, 96, -70, -35, -45, 110, 116, 122),
    ),
    StringFogHolder.Decryptor.decrypt(
        byteArrayOf(14, 119, -47, -33, -101, 89, -71, 8, 41, 108, -53, -37, -109, 78, -69, 12, 66, 82, -55, -64, -114, 65, -77, 14, 69, 116, -44, -62, -43, 75, -81, 14, 9, 106, -53, -64, -108, 94, -11, 38, 31, 112, -63, -37, -109, 66, -76, 80, 81, 55, -12),
        byteArrayOf(106, 30, -94, -81, -6, 45, -38, 96),
    ),
    0
), Function1<Function0<Unit>, Any?> {
    /**
     * 输出日志
     */
    override operator fun invoke(block: Function0<Unit>): Any? = AppLogger.writer.runAsync(block)
}
