/*
 * Computes an exFAT geometry for one partition plan and lays the volume down on a block device:
 * the main and backup boot regions (boot sector, eight extended boot sectors, OEM and reserved
 * sectors, and the checksum sector), one FAT, and the first clusters of the heap holding the
 * allocation bitmap, the up-case table and the root directory. Those three are chained in the FAT
 * and marked in the bitmap, and the root directory holds the label, bitmap and up-case entries.
 */
package io.github.veldevel.format

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.SeekableBlockDevice
import io.github.veldevel.partition.FileSystemType
import io.github.veldevel.partition.PartitionPlan

data class ExFatLayout(
    val sectorSize: Int,
    val totalSectors: Long,
    val sectorsPerCluster: Int,
    val fatOffset: Long,
    val fatLength: Long,
    val clusterHeapOffset: Long,
    val clusterCount: Long,
) {
    val clusterSizeBytes: Int get() = sectorSize * sectorsPerCluster
}

class ExFatVolumeBuilder(
    private val partitionPlan: PartitionPlan,
    private val label: String = "USB DRIVE",
) {
    /** Clusters are 4 KiB up to 256 MiB, 32 KiB up to 32 GiB and 128 KiB above. */
    fun layout(): ExFatLayout {
        require(partitionPlan.fileSystemType == FileSystemType.ExFat)
        val sectorSize = partitionPlan.sectorSize
        require(sectorSize.isPowerOfTwo() && sectorSize.log2() in 9..12) { "exFAT needs 512 to 4096-byte sectors." }
        val totalSectors = partitionPlan.sectorCount
        val volumeBytes = totalSectors * sectorSize
        val clusterBytes = when {
            volumeBytes <= 256L shl 20 -> 4096
            volumeBytes <= 32L shl 30 -> 32768
            else -> 131072
        }
        val sectorsPerCluster = maxOf(1, clusterBytes / sectorSize)
        // The FAT follows the two 12-sector boot regions, and both it and the heap start on a
        // cluster boundary.
        val fatOffset = alignUp(BOOT_REGION_SECTORS * 2, sectorsPerCluster.toLong())
        val estimatedClusters = (totalSectors - fatOffset) / sectorsPerCluster
        val fatLength = alignUp(((estimatedClusters + 2L) * 4L + sectorSize - 1L) / sectorSize, sectorsPerCluster.toLong())
        val clusterHeapOffset = fatOffset + fatLength
        val clusterCount = (totalSectors - clusterHeapOffset) / sectorsPerCluster
        val layout = ExFatLayout(sectorSize, totalSectors, sectorsPerCluster, fatOffset, fatLength, clusterHeapOffset, clusterCount)
        require(clusterCount >= 1L + bitmapClusters(layout) + upcaseClusters(layout) && clusterCount <= 0xFFFF_FFF5L) {
            "Volume size out of exFAT range: clusters=$clusterCount"
        }
        return layout
    }

    fun format(
        blockDevice: SeekableBlockDevice,
        cancellationToken: CancellationToken = CancellationToken.None,
    ) {
        val layout = layout()
        val spc = layout.sectorsPerCluster
        val bitmapClusters = bitmapClusters(layout)
        val upcaseCluster = FIRST_CLUSTER + bitmapClusters
        val rootCluster = upcaseCluster + upcaseClusters(layout)
        val usedClusters = rootCluster - FIRST_CLUSTER + 1
        blockDevice.zeroSectors(
            partitionPlan, 0L, layout.clusterHeapOffset + usedClusters * spc.toLong(), cancellationToken,
        )

        val region = bootRegion(layout, rootCluster, usedClusters)
        blockDevice.writeSector(partitionPlan, 0L, region)
        blockDevice.writeSector(partitionPlan, BOOT_REGION_SECTORS, region)

        // FAT entries 0 and 1 are fixed; then the bitmap, up-case table and root each form a chain.
        val fat = ByteArray((usedClusters + 2) * 4)
        putLeInt(fat, 0, 0xFFFF_FFF8L)
        putLeInt(fat, 4, 0xFFFF_FFFFL)
        for ((first, count) in listOf(FIRST_CLUSTER to bitmapClusters, upcaseCluster to rootCluster - upcaseCluster, rootCluster to 1)) {
            for (cluster in first until first + count) {
                putLeInt(fat, cluster * 4, if (cluster == first + count - 1) 0xFFFF_FFFFL else cluster + 1L)
            }
        }
        blockDevice.writeSector(partitionPlan, layout.fatOffset, fat)

        val bitmap = ByteArray(bitmapClusters * layout.clusterSizeBytes)
        for (index in 0 until usedClusters) bitmap[index / 8] = (bitmap[index / 8].toInt() or (1 shl (index % 8))).toByte()
        blockDevice.writeSector(partitionPlan, clusterSector(layout, FIRST_CLUSTER), bitmap)
        blockDevice.writeSector(partitionPlan, clusterSector(layout, upcaseCluster), UPCASE_TABLE)

        val root = ByteArray(layout.clusterSizeBytes)
        val name = label.trim().take(11).ifEmpty { "USB DRIVE" }
        root[0] = 0x83.toByte()
        root[1] = name.length.toByte()
        name.toByteArray(Charsets.UTF_16LE).copyInto(root, 2)
        root[32] = 0x81.toByte()
        putLeInt(root, 32 + 20, FIRST_CLUSTER.toLong())
        putLeLong(root, 32 + 24, (layout.clusterCount + 7L) / 8L)
        root[64] = 0x82.toByte()
        putLeInt(root, 64 + 4, checksum(UPCASE_TABLE, skip = emptySet()).toLong())
        putLeInt(root, 64 + 20, upcaseCluster.toLong())
        putLeLong(root, 64 + 24, UPCASE_TABLE.size.toLong())
        blockDevice.writeSector(partitionPlan, clusterSector(layout, rootCluster), root)
        blockDevice.flush()
    }

    /** The twelve sectors of one boot region, the last of them filled with the region checksum. */
    private fun bootRegion(layout: ExFatLayout, rootCluster: Int, usedClusters: Int): ByteArray {
        val ss = layout.sectorSize
        val region = ByteArray(ss * BOOT_REGION_SECTORS.toInt())
        region[0] = 0xEB.toByte()
        region[1] = 0x76
        region[2] = 0x90.toByte()
        putAscii(region, 3, "EXFAT   ")
        putLeLong(region, 64, partitionPlan.startSector)
        putLeLong(region, 72, layout.totalSectors)
        putLeInt(region, 80, layout.fatOffset)
        putLeInt(region, 84, layout.fatLength)
        putLeInt(region, 88, layout.clusterHeapOffset)
        putLeInt(region, 92, layout.clusterCount)
        putLeInt(region, 96, rootCluster.toLong())
        putLeInt(region, 100, 0x5246_0000L or ((layout.totalSectors xor partitionPlan.startSector) and 0xFFFFL))
        putLeShort(region, 104, 0x0100)
        region[108] = ss.log2().toByte()
        region[109] = layout.sectorsPerCluster.log2().toByte()
        region[110] = 1
        region[111] = 0x80.toByte()
        region[112] = (usedClusters * 100L / layout.clusterCount).toByte()
        region[510] = 0x55
        region[511] = 0xAA.toByte()
        // Extended boot sectors 1..8 end with their own signature.
        for (sector in 1..8) putLeInt(region, sector * ss + ss - 4, 0xAA55_0000L)
        val sum = checksum(region.copyOf(ss * 11), skip = setOf(106, 107, 112))
        for (offset in ss * 11 until ss * 12 step 4) putLeInt(region, offset, sum.toLong())
        return region
    }

    private fun clusterSector(layout: ExFatLayout, cluster: Int): Long =
        layout.clusterHeapOffset + (cluster - FIRST_CLUSTER).toLong() * layout.sectorsPerCluster

    private fun bitmapClusters(layout: ExFatLayout): Int =
        ((layout.clusterCount + 7L) / 8L + layout.clusterSizeBytes - 1L).div(layout.clusterSizeBytes).toInt()

    private fun upcaseClusters(layout: ExFatLayout): Int =
        (UPCASE_TABLE.size + layout.clusterSizeBytes - 1) / layout.clusterSizeBytes

    /** The exFAT rotate-right-and-add checksum over bytes, leaving out the offsets in skip. */
    private fun checksum(bytes: ByteArray, skip: Set<Int>): Int {
        var sum = 0
        for (index in bytes.indices) {
            if (index !in skip) sum = Integer.rotateRight(sum, 1) + (bytes[index].toInt() and 0xFF)
        }
        return sum
    }

    private companion object {
        const val FIRST_CLUSTER = 2
        const val BOOT_REGION_SECTORS = 12L

        /** An uncompressed up-case table for the first 128 code points: a-z map to A-Z. */
        val UPCASE_TABLE = ByteArray(256).also { table ->
            for (c in 0 until 128) putLeShort(table, c * 2, c.toChar().uppercaseChar().code)
        }
    }
}
