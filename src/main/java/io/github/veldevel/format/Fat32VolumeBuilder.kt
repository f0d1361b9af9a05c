/*
 * Computes a FAT32 geometry for one partition plan and lays the volume down on a block device:
 * the boot sector and its backup at sector 6, the FSInfo sector and its backup at sector 7, two
 * zeroed FAT copies whose first entries mark the media, a clean shutdown and the root directory
 * chain, and a root directory cluster holding the volume label. The cluster size follows the usual
 * size steps, and the FAT size is found by iteration as in Fat16VolumeBuilder.
 */
package io.github.veldevel.format

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.SeekableBlockDevice
import io.github.veldevel.partition.FileSystemType
import io.github.veldevel.partition.PartitionPlan

data class Fat32Layout(
    val sectorSize: Int,
    val totalSectors: Long,
    val sectorsPerCluster: Int,
    val reservedSectors: Int,
    val fatCount: Int,
    val sectorsPerFat: Long,
    val clusterCount: Long,
)

class Fat32VolumeBuilder(
    private val partitionPlan: PartitionPlan,
    private val label: String = "USB DRIVE",
) {
    /**
     * Throws IllegalArgumentException for a non-FAT32 plan, more than 2^32−1 sectors or a cluster
     * count outside the FAT32 range.
     */
    fun layout(): Fat32Layout {
        require(partitionPlan.fileSystemType == FileSystemType.Fat32)
        require(partitionPlan.sectorSize.isPowerOfTwo() && partitionPlan.sectorSize >= 512)
        require(partitionPlan.sectorCount <= 0xFFFF_FFFFL)
        val sectorSize = partitionPlan.sectorSize
        val totalSectors = partitionPlan.sectorCount
        val volumeBytes = totalSectors * sectorSize
        val clusterBytes = when {
            volumeBytes <= 260L shl 20 -> 512
            volumeBytes <= 8L shl 30 -> 4096
            volumeBytes <= 16L shl 30 -> 8192
            volumeBytes <= 32L shl 30 -> 16384
            else -> 32768
        }
        val sectorsPerCluster = maxOf(1, clusterBytes / sectorSize)
        val reservedSectors = RESERVED_SECTORS
        val fatCount = 2
        // FAT size and cluster count depend on each other; the FAT only grows, so it always holds
        // an entry for every cluster that is left.
        var sectorsPerFat = 1L
        repeat(8) {
            val clusters = (totalSectors - reservedSectors - fatCount * sectorsPerFat).coerceAtLeast(0L) / sectorsPerCluster
            sectorsPerFat = maxOf(sectorsPerFat, ((clusters + 2L) * 4L + sectorSize - 1L) / sectorSize)
        }
        val clusterCount = (totalSectors - reservedSectors - fatCount * sectorsPerFat) / sectorsPerCluster
        require(clusterCount in FAT32_MIN_CLUSTERS..FAT32_MAX_CLUSTERS) {
            "Volume size out of FAT32 range: clusters=$clusterCount " +
                "(must be $FAT32_MIN_CLUSTERS..$FAT32_MAX_CLUSTERS)"
        }
        return Fat32Layout(sectorSize, totalSectors, sectorsPerCluster, reservedSectors, fatCount, sectorsPerFat, clusterCount)
    }

    /** Writes the whole metadata region; the data clusters other than the root are left as they are. */
    fun format(
        blockDevice: SeekableBlockDevice,
        cancellationToken: CancellationToken = CancellationToken.None,
    ) {
        val layout = layout()
        val fatSectors = layout.fatCount * layout.sectorsPerFat
        val dataStart = layout.reservedSectors + fatSectors
        blockDevice.zeroSectors(partitionPlan, 0L, dataStart + layout.sectorsPerCluster, cancellationToken)
        val boot = bootSector(layout)
        val fsInfo = fsInfoSector(layout)
        for (base in listOf(0L, BACKUP_BOOT_SECTOR.toLong())) {
            blockDevice.writeSector(partitionPlan, base, boot)
            blockDevice.writeSector(partitionPlan, base + FS_INFO_SECTOR, fsInfo)
        }
        val fat = ByteArray(layout.sectorSize)
        putLeInt(fat, 0, 0x0FFF_FFF8L)
        // Entry 1 keeps bit 27 set, which marks the volume as cleanly unmounted.
        putLeInt(fat, 4, 0x0FFF_FFFFL)
        putLeInt(fat, 8, 0x0FFF_FFFFL)
        repeat(layout.fatCount) { blockDevice.writeSector(partitionPlan, layout.reservedSectors + it * layout.sectorsPerFat, fat) }
        val root = ByteArray(layout.sectorSize)
        putAscii(root, 0, normalizedLabel())
        root[11] = 0x08
        blockDevice.writeSector(partitionPlan, dataStart, root)
        blockDevice.flush()
    }

    private fun bootSector(layout: Fat32Layout): ByteArray = ByteArray(layout.sectorSize).also { boot ->
        boot[0] = 0xEB.toByte()
        boot[1] = 0x58
        boot[2] = 0x90.toByte()
        putAscii(boot, 3, "VELDEVEL")
        putLeShort(boot, 11, layout.sectorSize)
        boot[13] = layout.sectorsPerCluster.toByte()
        putLeShort(boot, 14, layout.reservedSectors)
        boot[16] = layout.fatCount.toByte()
        boot[21] = 0xF8.toByte()
        putLeShort(boot, 24, 63)
        putLeShort(boot, 26, 255)
        putLeInt(boot, 28, partitionPlan.startSector)
        putLeInt(boot, 32, layout.totalSectors)
        putLeInt(boot, 36, layout.sectorsPerFat)
        putLeInt(boot, 44, ROOT_CLUSTER)
        putLeShort(boot, 48, FS_INFO_SECTOR)
        putLeShort(boot, 50, BACKUP_BOOT_SECTOR)
        boot[64] = 0x80.toByte()
        boot[66] = 0x29
        putLeInt(boot, 67, 0x5246_0000L or ((layout.totalSectors xor partitionPlan.startSector) and 0xFFFFL))
        putAscii(boot, 71, normalizedLabel())
        putAscii(boot, 82, "FAT32   ")
        boot[510] = 0x55
        boot[511] = 0xAA.toByte()
    }

    /** The root directory takes cluster 2, so the free count starts one below the cluster count. */
    private fun fsInfoSector(layout: Fat32Layout): ByteArray = ByteArray(layout.sectorSize).also { sector ->
        putLeInt(sector, 0, 0x4161_5252L)
        putLeInt(sector, 484, 0x6141_7272L)
        putLeInt(sector, 488, layout.clusterCount - 1L)
        putLeInt(sector, 492, ROOT_CLUSTER + 1L)
        putLeInt(sector, 508, 0xAA55_0000L)
    }

    /** Upper-case letters, digits, space, '_' and '-' only, padded to 11 characters. */
    private fun normalizedLabel(): String = label.trim().uppercase()
        .filter { it in 'A'..'Z' || it in '0'..'9' || it == ' ' || it == '_' || it == '-' }
        .ifEmpty { "USB DRIVE" }
        .take(11).padEnd(11, ' ')

    companion object {
        const val FAT32_MIN_CLUSTERS = 65_525L
        const val FAT32_MAX_CLUSTERS = 0x0FFF_FFF5L
        private const val RESERVED_SECTORS = 32
        private const val FS_INFO_SECTOR = 1
        private const val BACKUP_BOOT_SECTOR = 6
        private const val ROOT_CLUSTER = 2L
    }
}

/** Writes bytes at a sector counted from the partition's start. */
internal fun SeekableBlockDevice.writeSector(plan: PartitionPlan, relativeSector: Long, bytes: ByteArray) {
    seek((plan.startSector + relativeSector) * plan.sectorSize)
    write(bytes, 0, bytes.size)
}

/** Zero-fills count sectors from a partition-relative sector, 128 sectors per write. */
internal fun SeekableBlockDevice.zeroSectors(plan: PartitionPlan, firstSector: Long, count: Long, token: CancellationToken) {
    val zeros = ByteArray(plan.sectorSize * 128)
    var sector = firstSector
    while (sector < firstSector + count) {
        token.throwIfCancelled()
        val chunk = minOf(128L, firstSector + count - sector).toInt()
        seek((plan.startSector + sector) * plan.sectorSize)
        write(zeros, 0, chunk * plan.sectorSize)
        sector += chunk
    }
}
