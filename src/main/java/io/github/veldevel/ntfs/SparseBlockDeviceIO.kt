/*
 * Copies a sparse image into a block device at a byte offset, and compares it back. Only the
 * allocated extents are touched: the image is walked in EXTENT_BYTES pieces, and a piece that
 * reads as all zeros, as a hole does, is taken as unallocated and skipped. Progress reports the
 * image bytes walked so far out of imageSizeBytes.
 */
package io.github.veldevel.ntfs

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.SeekableBlockDevice
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

object SparseBlockDeviceIO {
    private const val EXTENT_BYTES = 64 * 1024

    fun writeAllocatedExtents(
        blockDevice: SeekableBlockDevice,
        partitionOffsetBytes: Long,
        imageFile: File,
        imageSizeBytes: Long,
        cancellationToken: CancellationToken,
        onProgress: (Long, Long) -> Unit,
    ) {
        forEachAllocatedExtent(imageFile, imageSizeBytes, cancellationToken, onProgress) { offset, bytes, length ->
            blockDevice.seek(partitionOffsetBytes + offset)
            blockDevice.write(bytes, 0, length)
        }
        blockDevice.flush()
    }

    fun compareAllocatedExtents(
        blockDevice: SeekableBlockDevice,
        partitionOffsetBytes: Long,
        imageFile: File,
        imageSizeBytes: Long,
        cancellationToken: CancellationToken,
        onProgress: (Long, Long) -> Unit,
    ) {
        val deviceBytes = ByteArray(EXTENT_BYTES)
        forEachAllocatedExtent(imageFile, imageSizeBytes, cancellationToken, onProgress) { offset, bytes, length ->
            blockDevice.seek(partitionOffsetBytes + offset)
            val read = blockDevice.read(deviceBytes, 0, length)
            if (read != length || !deviceBytes.copyOf(length).contentEquals(bytes.copyOf(length))) {
                throw IOException("Device differs from the image at partition byte $offset.")
            }
        }
    }

    private fun forEachAllocatedExtent(
        imageFile: File,
        imageSizeBytes: Long,
        cancellationToken: CancellationToken,
        onProgress: (Long, Long) -> Unit,
        action: (offset: Long, bytes: ByteArray, length: Int) -> Unit,
    ) {
        val buffer = ByteArray(EXTENT_BYTES)
        RandomAccessFile(imageFile, "r").use { image ->
            var offset = 0L
            while (offset < imageSizeBytes) {
                cancellationToken.throwIfCancelled()
                val length = minOf(EXTENT_BYTES.toLong(), imageSizeBytes - offset).toInt()
                image.seek(offset)
                image.readFully(buffer, 0, length)
                if ((0 until length).any { buffer[it] != 0.toByte() }) action(offset, buffer, length)
                offset += length
                onProgress(offset, imageSizeBytes)
            }
        }
    }
}
