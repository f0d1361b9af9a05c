/*
 * Computes a FAT16 geometry for one partition plan and renders the sectors that start a fresh
 * volume: the boot sector, the first FAT sector and the first root-directory sector. layout picks
 * the smallest cluster size whose cluster count falls in the FAT16 range, sizing the FAT by
 * iteration. The sector methods then write that layout with little-endian helpers. Each sector
 * method computes layout again by default, so passing one Fat16Layout to all three keeps them
 * consistent.
 */
package io.github.veldevel.format

import io.github.veldevel.partition.FileSystemType
import io.github.veldevel.partition.PartitionPlan

class Fat16VolumeBuilder(
    private val partitionPlan: PartitionPlan,
    private val label: String = "USB DRIVE",
) {
    /**
     * Throws IllegalArgumentException for a non-FAT16 plan, non-512-byte sectors, more than 2^32−1
     * sectors or an out-of-range cluster count; chooseSectorsPerCluster throws
     * IllegalStateException when no size fits.
     */
    fun layout(): Fat16Layout {
        require(partitionPlan.fileSystemType == FileSystemType.Fat16)
        require(partitionPlan.sectorSize == 512) {
            "FAT16 formatter currently requires 512-byte sectors."
        }
        require(partitionPlan.sectorCount <= 0xFFFF_FFFFL)

        val reservedSectors = 1
        val fatCount = 2
        val rootEntryCount = 512
        // Root entries are 32 bytes each, rounded up to whole sectors: 512 × 32 = 16384 bytes,
        // exactly 32 sectors.
        val rootDirSectors =
            ((rootEntryCount * 32) + partitionPlan.sectorSize - 1) / partitionPlan.sectorSize
        // For 1,048,576 sectors, 1 through 8 sectors per cluster give more than 65524 clusters; 16
        // gives a 256-sector FAT and 65501 clusters, so 16 is chosen.
        val sectorsPerCluster =
            chooseSectorsPerCluster(partitionPlan.sectorCount, reservedSectors, fatCount, rootDirSectors)
        val sectorsPerFat =
            calculateSectorsPerFat(
                partitionPlan.sectorCount,
                partitionPlan.sectorSize,
                sectorsPerCluster,
                reservedSectors,
                fatCount,
                rootDirSectors,
            )
        val dataSectors = partitionPlan.sectorCount -
            reservedSectors -
            fatCount * sectorsPerFat -
            rootDirSectors
        val clusterCount = dataSectors / sectorsPerCluster

        require(clusterCount in FAT16_MIN_CLUSTERS..FAT16_MAX_CLUSTERS) {
            "Volume size out of FAT16 range: clusters=$clusterCount " +
                "(must be $FAT16_MIN_CLUSTERS..$FAT16_MAX_CLUSTERS)"
        }

        return Fat16Layout(
            sectorSize = partitionPlan.sectorSize,
            totalSectors = partitionPlan.sectorCount,
            sectorsPerCluster = sectorsPerCluster,
            reservedSectors = reservedSectors,
            fatCount = fatCount,
            rootEntryCount = rootEntryCount,
            rootDirSectors = rootDirSectors,
            sectorsPerFat = sectorsPerFat,
            dataSectors = dataSectors,
            clusterCount = clusterCount,
        )
    }

    fun bootSector(layout: Fat16Layout = layout()): ByteArray =
        ByteArray(layout.sectorSize).also { boot ->
            boot[0] = 0xEB.toByte()
            boot[1] = 0x3C.toByte()
            boot[2] = 0x90.toByte()
            boot.putAscii(3, "VELDEVEL   ", 8)
            boot.putLeShort(11, layout.sectorSize)
            boot[13] = layout.sectorsPerCluster.toByte()
            boot.putLeShort(14, layout.reservedSectors)
            boot[16] = layout.fatCount.toByte()
            boot.putLeShort(17, layout.rootEntryCount)
            // Volumes below 65536 sectors use the 16-bit count at offset 19; larger ones zero it
            // and use the 32-bit count at offset 32.
            if (layout.totalSectors < 65_536L) {
                boot.putLeShort(19, layout.totalSectors.toInt())
                boot.putLeInt(32, 0)
            } else {
                boot.putLeShort(19, 0)
                // toInt keeps the low 32 bits, which putLeInt writes unchanged, so counts above
                // Int.MAX_VALUE but within the bound checked in layout still encode correctly.
                boot.putLeInt(32, layout.totalSectors.toInt())
            }
            // firstFatSector writes the same byte into FAT entry 0.
            boot[21] = 0xF8.toByte()
            boot.putLeShort(22, layout.sectorsPerFat)
            boot.putLeShort(24, 63)
            boot.putLeShort(26, 255)
            boot.putLeInt(28, partitionPlan.startSector.toInt())
            boot[36] = 0x80.toByte()
            boot[38] = 0x29
            boot.putLeInt(39, volumeId(layout))
            boot.putAscii(43, normalizedLabel(), 11)
            boot.putAscii(54, "FAT16   ", 8)
            // Standard boot-sector signature in the last two bytes.
            boot[510] = 0x55.toByte()
            boot[511] = 0xAA.toByte()
        }

    /**
     * Bytes 0–3 are FAT entries 0 and 1 at two bytes each; all later entries stay zero.
     */
    fun firstFatSector(layout: Fat16Layout = layout()): ByteArray =
        ByteArray(layout.sectorSize).also { sector ->
            sector[0] = 0xF8.toByte()
            sector[1] = 0xFF.toByte()
            sector[2] = 0xFF.toByte()
            sector[3] = 0xFF.toByte()
        }

    /**
     * Only the first root entry is filled, holding the same normalized label as boot-sector offset
     * 43; the rest of the sector stays zero.
     */
    fun firstRootDirSector(layout: Fat16Layout = layout()): ByteArray =
        ByteArray(layout.sectorSize).also { sector ->
            sector.putAscii(0, normalizedLabel(), 11)
            sector[11] = 0x08
        }

    /**
     * Candidates run in ascending order and the first in-range one wins; sector size is fixed at
     * 512 here, matching the check in layout.
     */
    private fun chooseSectorsPerCluster(
        totalSectors: Long,
        reservedSectors: Int,
        fatCount: Int,
        rootDirSectors: Int,
    ): Int = listOf(1, 2, 4, 8, 16, 32, 64)
        .firstOrNull { sectorsPerCluster ->
            val sectorsPerFat = calculateSectorsPerFat(
                totalSectors = totalSectors,
                sectorSize = 512,
                sectorsPerCluster = sectorsPerCluster,
                reservedSectors = reservedSectors,
                fatCount = fatCount,
                rootDirSectors = rootDirSectors,
            )
            val dataSectors = totalSectors - reservedSectors - fatCount * sectorsPerFat - rootDirSectors
            val clusters = dataSectors / sectorsPerCluster
            clusters in FAT16_MIN_CLUSTERS..FAT16_MAX_CLUSTERS
        }
        ?: error(
            "Volume cannot be formatted as FAT16 (supported ~4 MiB to 2 GiB): " +
                "sectors=$totalSectors",
        )

    /**
     * FAT size and cluster count depend on each other, so this iterates: derive clusters from the
     * current FAT size, size the FAT at 2 bytes per entry plus 2 extra entries rounded up to
     * sectors, and stop once the value repeats. After 8 rounds without settling it returns the
     * latest estimate.
     */
    private fun calculateSectorsPerFat(
        totalSectors: Long,
        sectorSize: Int,
        sectorsPerCluster: Int,
        reservedSectors: Int,
        fatCount: Int,
        rootDirSectors: Int,
    ): Int {
        var sectorsPerFat = 1L
        repeat(8) {
            val dataSectors = totalSectors - reservedSectors - fatCount * sectorsPerFat - rootDirSectors
            // Clamps negative data space on tiny volumes to zero clusters.
            val clusters = dataSectors.coerceAtLeast(0L) / sectorsPerCluster
            val fatBytes = (clusters + 2L) * 2L
            val nextSectorsPerFat = (fatBytes + sectorSize - 1L) / sectorSize
            if (nextSectorsPerFat == sectorsPerFat) {
                return sectorsPerFat.toInt()
            }
            sectorsPerFat = nextSectorsPerFat.coerceAtLeast(1L)
        }
        return sectorsPerFat.toInt()
    }

    /**
     * Example: " my-disk! " becomes "MY-DISK" padded to 11 characters; input with no allowed
     * characters falls back to "USB DRIVE".
     */
    private fun normalizedLabel(): String {
        val normalized = label
            .trim()
            .uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' || it == ' ' || it == '_' || it == '-' }
            .ifEmpty { "USB DRIVE" }
        return normalized.take(11).padEnd(11, ' ')
    }

    /**
     * The upper 16 bits are constant; the lower 16 are totalSectors xor sectorsPerCluster, e.g.
     * 100000 xor 4 = 0x186A4, giving 0x86A4, so identical geometries get identical IDs.
     */
    private fun volumeId(layout: Fat16Layout): Int =
        0x5246_0000 or
            ((layout.totalSectors xor layout.sectorsPerCluster.toLong()) and 0xFFFFL).toInt()

    private fun ByteArray.putAscii(offset: Int, text: String, length: Int) {
        // Padding then truncating makes exactly length bytes land in the field.
        text.padEnd(length, ' ').take(length).toByteArray(Charsets.US_ASCII).copyInto(this, offset)
    }

    /**
     * Low byte first; bits above 16 are dropped.
     */
    private fun ByteArray.putLeShort(offset: Int, value: Int) {
        this[offset] = value.toByte()
        this[offset + 1] = (value ushr 8).toByte()
    }

    private fun ByteArray.putLeInt(offset: Int, value: Int) {
        this[offset] = value.toByte()
        this[offset + 1] = (value ushr 8).toByte()
        this[offset + 2] = (value ushr 16).toByte()
        this[offset + 3] = (value ushr 24).toByte()
    }

    companion object {
        /**
         * Inclusive cluster-count bounds checked by both chooseSectorsPerCluster and layout.
         */
        const val FAT16_MIN_CLUSTERS = 4085L
        const val FAT16_MAX_CLUSTERS = 65524L
    }
}
