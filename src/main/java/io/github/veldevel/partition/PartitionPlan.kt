/*
 * Places one partition on a device: its table type, filesystem, start sector and sector count in
 * units of sectorSize bytes. validate checks that the range lies inside the device.
 */
package io.github.veldevel.partition

data class PartitionPlan(
    val tableType: PartitionTableType,
    val fileSystemType: FileSystemType,
    val bootPayloadKind: BootPayloadKind,
    val startSector: Long,
    val sectorCount: Long,
    val sectorSize: Int,
) {
    fun validate(deviceSizeBytes: Long) {
        require(startSector > 0L) { "Partition must not start at sector 0." }
        require(sectorCount > 0L) { "Partition must contain at least one sector." }
        require((startSector + sectorCount) * sectorSize <= deviceSizeBytes) {
            "Partition ends past the end of the device."
        }
    }
}
