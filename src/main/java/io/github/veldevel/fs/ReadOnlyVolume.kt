package io.github.veldevel.fs

import io.github.veldevel.core.CancellationToken
import java.io.OutputStream

/**
 * Read-only filesystem abstraction.
 *
 * Provides directory listing (both regular and deleted) and file content reading.
 */
interface ReadOnlyVolume {
    val fileSystem: String
    val partitionStartLba: Long
    val volumeLabel: String?

    /** List directory contents at the given path. Empty string = root. */
    fun listDirectory(path: String = ""): List<VolumeEntry>

    /**
     * Enumerate deleted files on the volume.
     *
     * @param maxEntries Maximum entries to return
     * @param cancellationToken For user-initiated cancellation
     * @return List of deleted entries with isDeleted=true
     */
    fun listDeletedFiles(
        maxEntries: Int = 500,
        cancellationToken: CancellationToken = CancellationToken.None,
    ): List<VolumeEntry>

    /**
     * Read a file (or deleted file) by streaming data to the output stream.
     *
     * @throws IllegalArgumentException if entry is a directory
     */
    fun readFile(
        entry: VolumeEntry,
        output: OutputStream,
        cancellationToken: CancellationToken = CancellationToken.None,
    )
}
