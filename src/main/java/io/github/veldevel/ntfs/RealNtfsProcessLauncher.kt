/*
 * Runs a tool with java.lang.ProcessBuilder, merging stderr into stdout. The optional stdin writer
 * gets the process input, which is closed after it. While the tool runs, onCancelCheck is polled;
 * when it throws, the process is destroyed and the exception passed on. Temporary files of the
 * tool go to tempDir.
 */
package io.github.veldevel.ntfs

import java.io.File
import java.io.OutputStream
import java.util.concurrent.TimeUnit

class RealNtfsProcessLauncher(private val tempDir: File) : NtfsProcessLauncher {
    override fun run(
        command: List<String>,
        workingDir: File?,
        stdinWriter: ((OutputStream) -> Unit)?,
        onCancelCheck: (() -> Unit)?,
    ): NtfsProcessResult {
        tempDir.mkdirs()
        val process = ProcessBuilder(command)
            .directory(workingDir)
            .redirectErrorStream(true)
            .apply { environment()["TMPDIR"] = tempDir.absolutePath }
            .start()
        try {
            process.outputStream.use { stdin -> stdinWriter?.invoke(stdin) }
            // Output is drained on its own thread so a chatty tool cannot block on a full pipe.
            val output = StringBuilder()
            val reader = Thread { output.append(process.inputStream.bufferedReader().readText()) }.apply { start() }
            while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
                onCancelCheck?.invoke()
            }
            reader.join()
            return NtfsProcessResult(process.exitValue(), output.toString())
        } finally {
            if (process.isAlive) process.destroyForcibly()
        }
    }

    companion object {
        fun forAndroid(cacheDir: File): RealNtfsProcessLauncher = RealNtfsProcessLauncher(cacheDir)
    }
}
