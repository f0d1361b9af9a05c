package io.github.veldevel.health

/** A bad sector found on the drive, and whether it could still be read on retry. */
data class DiscoveredBadSector(
    val lba: Long,
    val readableAfterRetry: Boolean,
    val message: String,
)
