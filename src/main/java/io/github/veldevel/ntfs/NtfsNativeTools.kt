/*
 * Finds a bundled tool binary by file name in its directory.
 */
package io.github.veldevel.ntfs

import java.io.File
import java.io.FileNotFoundException

object NtfsNativeTools {
    fun resolve(dir: File, name: String): File {
        val tool = File(dir, name)
        if (!tool.isFile || !tool.canExecute()) throw FileNotFoundException("Tool $name not found in $dir.")
        return tool
    }
}
