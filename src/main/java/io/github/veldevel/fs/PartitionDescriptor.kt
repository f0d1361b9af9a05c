package io.github.veldevel.fs

data class PartitionDescriptor(
    val index: Int,
    val partitionTable: String,
    val startLba: Long,
    val sectorCount: Long,
    val fileSystemHint: String,
    val label: String?,
)
