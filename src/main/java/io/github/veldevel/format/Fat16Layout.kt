/*
 * Immutable FAT16 geometry returned by Fat16VolumeBuilder.layout; clusterSizeBytes is derived,
 * e.g. 512-byte sectors × 4 per cluster gives 2048.
 */
package io.github.veldevel.format

data class Fat16Layout(
    val sectorSize: Int,
    val totalSectors: Long,
    val sectorsPerCluster: Int,
    val reservedSectors: Int,
    val fatCount: Int,
    val rootEntryCount: Int,
    val rootDirSectors: Int,
    val sectorsPerFat: Int,
    val dataSectors: Long,
    val clusterCount: Long,
) {
    val clusterSizeBytes: Long
        get() = sectorSize.toLong() * sectorsPerCluster
}
