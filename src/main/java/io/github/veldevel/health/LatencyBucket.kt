package io.github.veldevel.health

/** Read latency measured over a range of sectors starting at [startLba]. */
data class LatencyBucket(
    val startLba: Long,
    val sectorCount: Int,
    val latencyMillis: Long,
    val hadError: Boolean,
)
