package io.github.veldevel.fs

/** File or directory entry of a read-only volume. */
data class VolumeEntry(
    val path: String,
    val name: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val isDeleted: Boolean,
    val id: Long,
    val startClusterOrRecord: Long,
)
