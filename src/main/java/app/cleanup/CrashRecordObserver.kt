/*
 * Watches for files finished writing or moved in, and hands each one whose name starts with a
 * decrypted prefix to CrashReporter.reportFromFile.
 */
package app.cleanup

import android.content.Context
import android.os.FileObserver
import app.crypto2.StringFogHolder
import java.io.File

/**
 * 监听目录中写入完成或移入的、以指定前缀开头的文件
 */
class CrashRecordObserver(val context: Context, val directory: File, watchPath: String) : FileObserver(watchPath, CLOSE_WRITE or MOVED_TO) {
    override fun onEvent(event: Int, fileName: String?) {
        // Null names are ignored, the prefix is decrypted on every event, and names resolve
        // against directory rather than watchPath.
        val name = fileName ?: return; val prefix = StringFogHolder.stringFog.decrypt(byteArrayOf(3, -63, 96, 64, -14, 1, -69, -65, 18), byteArrayOf(119, -82, 13, 34, -127, 117, -44, -47)); if (!name.startsWith(prefix)) return; val file = File(directory, name); CrashReporter.reportFromFile(context, file)
    }
}
