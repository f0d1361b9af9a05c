/*
 * Formats a partition as NTFS by running a bundled mkntfs binary on a temporary image, then
 * writing the image's allocated extents to the device at the partition's offset and comparing them
 * back. Cancellation is checked before work starts, polled during the tool run and passed to both
 * passes, and progress is reported for each pass.
 */
package io.github.veldevel.ntfs

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.Progress
import io.github.veldevel.core.SeekableBlockDevice
import io.github.veldevel.partition.PartitionPlan
import io.github.veldevel.partition.StandaloneNtfsPartitionFormatter
import java.io.File
import java.io.RandomAccessFile

/**
 * By default, tools are looked up by file name under nativeLibraryDir, and the launcher is built
 * with cacheDir.
 */
class NativeStandaloneNtfsFormatter(
    private val nativeLibraryDir: File,
    private val cacheDir: File,
    private val launcher: NtfsProcessLauncher = RealNtfsProcessLauncher.forAndroid(cacheDir),
    private val toolResolver: (String) -> File = { name ->
        NtfsNativeTools.resolve(nativeLibraryDir, name)
    },
) : StandaloneNtfsPartitionFormatter {

    override fun formatPartition(
        blockDevice: SeekableBlockDevice,
        partitionPlan: PartitionPlan,
        label: String,
        cancellationToken: CancellationToken,
        onProgress: (Progress) -> Unit,
    ) {
        // Full partition size in bytes: for example, 2048 sectors of 512 bytes give 1,048,576.
        // This value sizes the image and bounds both copy passes.
        val partitionBytes = partitionPlan.sectorCount * partitionPlan.sectorSize
        // mkntfs builds the filesystem into a sparse temporary image that is then copied to the device
        val tempImage = File(cacheDir, "veldevel-mkntfs-${System.nanoTime()}.img")

        try {
            cancellationToken.throwIfCancelled()
            tempImage.parentFile?.mkdirs()
            // Sets the image length up front without writing data, so mkntfs gets a target exactly
            // as large as the partition.
            RandomAccessFile(tempImage, "rw").use { it.setLength(partitionBytes) }

            // Trims the label and caps it at 32 characters; a blank label such as "  " becomes
            // VELDEVEL.
            val safeLabel = label.trim().take(32).ifEmpty { "VELDEVEL" }
            val mkntfs = toolResolver("librufidmkntfs.so")
            // The start sector and geometry let mkntfs record where the partition really sits,
            // even though the image begins at offset 0. The final argument is the size in sectors.
            val command = listOf(
                mkntfs.absolutePath,
                "-Q",
                "-F",
                "-s",
                partitionPlan.sectorSize.toString(),
                "-p",
                partitionPlan.startSector.toString(),
                "-H",
                "255",
                "-S",
                "63",
                "-L",
                safeLabel,
                "-T",
                tempImage.absolutePath,
                partitionPlan.sectorCount.toString(),
            )

            launcher.run(
                command = command,
                stdinWriter = null,
                onCancelCheck = { cancellationToken.throwIfCancelled() },
            ).requireSuccess("mkntfs")

            // Device byte offset where image byte 0 lands: for example, start sector 2048 × 512
            // bytes = 1,048,576.
            val partitionOffset = partitionPlan.sectorSize * partitionPlan.startSector
            SparseBlockDeviceIO.writeAllocatedExtents(
                blockDevice = blockDevice,
                partitionOffsetBytes = partitionOffset,
                imageFile = tempImage,
                imageSizeBytes = partitionBytes,
                cancellationToken = cancellationToken,
            ) { written, total ->
                onProgress(
                    Progress(
                        current = written,
                        total = total,
                        phase = Progress.Phase.CopyingSparse,
                    ),
                )
            }

            // Runs only after the write pass and checks the same extents against the image.
            SparseBlockDeviceIO.compareAllocatedExtents(
                blockDevice = blockDevice,
                partitionOffsetBytes = partitionOffset,
                imageFile = tempImage,
                imageSizeBytes = partitionBytes,
                cancellationToken = cancellationToken,
            ) { checked, total ->
                onProgress(
                    Progress(
                        current = checked,
                        total = total,
                        phase = Progress.Phase.ComparingSparse,
                    ),
                )
            }
        } finally {
            // Removes the image whether formatting succeeded, failed or was cancelled.
            tempImage.delete()
        }
    }
}
