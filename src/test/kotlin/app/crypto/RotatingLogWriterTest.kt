/*
 * Checks RotatingLogWriter.rotate. The live file becomes backup 1, each backup moves up one
 * number, the backup past maxBackups is dropped, and with zero backups the live file is simply
 * removed.
 */
package app.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

class RotatingLogWriterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun writer(file: File, maxBackups: Int): RotatingLogWriter {
        // A fresh P-256 key pair gives DiagnosisRecipients its single recipient, k1.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val config = DiagnosisRecipients(listOf(EnvelopeSealer.Recipient("k1", keys.public as ECPublicKey)), "", 1024, "test")
        return RotatingLogWriter(file, config, "log", 1024, maxBackups)
    }

    @Test
    fun rotationShiftsBackupsAndDropsTheOldest() {
        val file = File(tmp.root, "w.log").apply { writeText("current") }
        (1..3).forEach { File(tmp.root, "w.log.$it").writeText("backup$it") }
        writer(file, 3).rotate()
        assertFalse(file.exists())
        // backup3 is shifted out rather than moved to w.log.4.
        assertEquals(listOf("current", "backup1", "backup2"), (1..3).map { File(tmp.root, "w.log.$it").readText() })
        assertFalse(File(tmp.root, "w.log.4").exists())

        val single = File(tmp.root, "s.log").apply { writeText("x") }
        // With maxBackups 0 the file is deleted and no .1 backup is created.
        writer(single, 0).rotate()
        assertFalse(single.exists() || File(tmp.root, "s.log.1").exists())
    }
}
