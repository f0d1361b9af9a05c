/*
 * Exit code and combined output of one tool run; requireSuccess throws when the tool failed.
 */
package io.github.veldevel.ntfs

import java.io.IOException

data class NtfsProcessResult(
    val exitCode: Int,
    val output: String,
) {
    fun requireSuccess(toolName: String): NtfsProcessResult {
        if (exitCode != 0) throw IOException("$toolName failed with exit code $exitCode: ${output.trim()}")
        return this
    }
}
