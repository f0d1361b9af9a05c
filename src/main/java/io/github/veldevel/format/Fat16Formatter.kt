/*
 * Writes the metadata region of a FAT16 volume into a partition: the boot sector, each FAT copy
 * and the root directory, in that order. Fat16VolumeBuilder supplies the layout and the first
 * sector of each region, and this class zero-fills the sectors after them. A running sector count
 * is passed through every write helper and returned, so progress rises steadily across all
 * regions. The cancellation token is checked before each write.
 */
package io.github.veldevel.format

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.Progress
import io.github.veldevel.core.SeekableBlockDevice
import io.github.veldevel.partition.PartitionPlan
import kotlin.math.min

class Fat16Formatter(
    private val blockDevice: SeekableBlockDevice
) {
    fun format(
        partitionPlan: PartitionPlan,
        label: String = "USB DRIVE",
        cancellationToken: CancellationToken = CancellationToken.None,
        onProgress: (Progress) -> Unit = {}
    ) {
        val builder = Fat16VolumeBuilder(partitionPlan, label)
        val layout = builder.layout()
        // This is the denominator for progress. For example, 1 reserved sector, 2 FATs of 256
        // sectors and 32 root sectors give 545.
        val totalSectors =
            layout.reservedSectors.toLong() +
                layout.fatCount.toLong() * layout.sectorsPerFat +
                layout.rootDirSectors
        var writtenSectors = 0L

        writtenSectors = writeSector(
            cancellationToken,
            partitionPlan,
            layout,
            writtenSectors,
            onProgress,
            totalSectors,
            0L,
            builder.bootSector(layout)
        )

        // The same first-sector array is written at the start of every FAT copy, so all copies
        // begin identically.
        val firstFatSector = builder.firstFatSector(layout)
        repeat(layout.fatCount) { copyIndex ->
            val fatStart = layout.reservedSectors.toLong() + copyIndex.toLong() * layout.sectorsPerFat
            writtenSectors = writeSector(
                cancellationToken,
                partitionPlan,
                layout,
                writtenSectors,
                onProgress,
                totalSectors,
                fatStart,
                firstFatSector
            )
            if (layout.sectorsPerFat > 1) {
                writtenSectors = writeZeros(
                    layout,
                    cancellationToken,
                    partitionPlan,
                    writtenSectors,
                    onProgress,
                    totalSectors,
                    fatStart + 1L,
                    layout.sectorsPerFat - 1
                )
            }
        }

        // The root directory starts right after the last FAT copy.
        val rootStart =
            layout.reservedSectors.toLong() +
                layout.fatCount.toLong() * layout.sectorsPerFat
        writtenSectors = writeSector(
            cancellationToken,
            partitionPlan,
            layout,
            writtenSectors,
            onProgress,
            totalSectors,
            rootStart,
            builder.firstRootDirSector(layout)
        )
        if (layout.rootDirSectors > 1) {
            // The updated count is not kept, because no write follows this one.
            writeZeros(
                layout,
                cancellationToken,
                partitionPlan,
                writtenSectors,
                onProgress,
                totalSectors,
                rootStart + 1L,
                layout.rootDirSectors - 1
            )
        }
    }

    private fun writeSector(
        token: CancellationToken,
        plan: PartitionPlan,
        layout: Fat16Layout,
        written: Long,
        onProgress: (Progress) -> Unit,
        totalSectors: Long,
        relativeSector: Long,
        bytes: ByteArray
    ): Long {
        // Checking before seeking means a cancelled token stops the format before this sector is
        // touched.
        token.throwIfCancelled()
        // The byte offset is the partition's start sector plus the relative sector, times the
        // sector size, so startSector is read in units of this layout's sector size.
        blockDevice.seek((plan.startSector + relativeSector) * layout.sectorSize)
        blockDevice.write(bytes, 0, bytes.size)
        // Each call counts as one sector, whatever the size of bytes.
        val next = written + 1L
        onProgress(Progress(next, totalSectors, Progress.Phase.Writing))
        return next
    }

    // Zero-fills sectors in chunks of up to 128 sectors per write.
    private fun writeZeros(
        layout: Fat16Layout,
        token: CancellationToken,
        plan: PartitionPlan,
        written: Long,
        onProgress: (Progress) -> Unit,
        totalSectors: Long,
        firstSector: Long,
        count: Int
    ): Long {
        // The buffer is allocated once per call and reused for every chunk. With 512-byte sectors
        // it is 64 KiB.
        val zeros = ByteArray(layout.sectorSize * 128)
        var remaining = count
        var sector = firstSector
        var writtenSectors = written
        while (remaining > 0) {
            token.throwIfCancelled()
            // For example, a count of 300 is written as chunks of 128, 128 and 44 sectors.
            val chunk = min(128, remaining)
            blockDevice.seek((plan.startSector + sector) * layout.sectorSize)
            blockDevice.write(zeros, 0, layout.sectorSize * chunk)
            sector += chunk
            remaining -= chunk
            writtenSectors += chunk.toLong()
            // Progress is reported once per chunk, so it advances by up to 128 sectors at a time.
            onProgress(Progress(writtenSectors, totalSectors, Progress.Phase.Writing))
        }
        return writtenSectors
    }
}
