/*
 * Describes one requested partition: filesystem, label, size in bytes, bootable flag.
 */
package io.github.veldevel.partition

data class MultiPartitionSpec(
    val fileSystemType: FileSystemType,
    val label: String = "USB DRIVE",
    val sizeBytes: Long,
    val bootable: Boolean = false,
)
