/*
 * Stand-in for FileUtils of Blankj's AndroidUtilCode (com.blankj:utilcodex, an AAR). Only the one method
 * the project calls.
 */
package com.blankj.utilcode.util

import java.io.File

object FileUtils {
    /** Creates the directory if it does not exist; true when it exists as a directory afterwards. */
    @JvmStatic
    fun createOrExistsDir(file: File?): Boolean =
        file != null && if (file.exists()) file.isDirectory else file.mkdirs()
}
