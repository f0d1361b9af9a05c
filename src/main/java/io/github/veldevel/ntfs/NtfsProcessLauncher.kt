/*
 * Runs an external command with an optional working directory, stdin writer and cancellation
 * polling, and returns an NtfsProcessResult.
 */
package io.github.veldevel.ntfs

import java.io.File
import java.io.OutputStream

interface NtfsProcessLauncher {
    fun run(
        command: List<String>,
        workingDir: File? = null,
        stdinWriter: ((OutputStream) -> Unit)? = null,
        onCancelCheck: (() -> Unit)? = null,
    ): NtfsProcessResult
}
