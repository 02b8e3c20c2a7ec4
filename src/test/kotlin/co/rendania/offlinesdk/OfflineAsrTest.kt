/*
 * Checks startAsrSession against the model directory that ModelPaths.buildSdkConfig names. With no
 * directory it returns null. Once the directory exists, it returns a handle whose session accepts
 * PCM until close() sets closed, after which feedAudio returns false.
 */
package co.rendania.offlinesdk

import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineAsrTest {
    @Test
    fun aSessionOpensOnAnInstalledModelTakesPcmAndClosesAndIsRefusedWithoutOne() {
        val context = RuntimeEnvironment.getApplication()
        val callback = object : AsrResultCallback {
            // Only silence is fed, so any recognition result fails the test.
            override fun onAsrResult(text: String, isFinal: Boolean, chunkId: Int) = throw AssertionError("the engine stand-in recognises nothing")
        }
        val config = ModelPaths.buildSdkConfig(context, "en", "zh")
        assertNull(startAsrSession(context, config, callback))

        File(config.asrModelDir).mkdirs()
        val handle = startAsrSession(context, config, callback)!!
        assertTrue(handle.session.feedAudio(ByteArray(640)))
        handle.close()
        assertTrue(handle.closed.get())
        assertFalse(handle.session.feedAudio(ByteArray(640)))
    }
}
