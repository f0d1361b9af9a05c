package io.github.veldevel.fs

data class PartitionDescriptor(
    val index: Int,
    val tableType: String,
    val startLba: Long,
    val sectorCount: Long,
    val fileSystem: String,
    val label: String?,
)
