/*
 * Groups three sector error counters, each a Long, into one value.
 */
package io.github.veldevel.health

data class SmartErrorSnapshot(
    val reallocatedSectors: Long,
    val pendingSectors: Long,
    val uncorrectableSectors: Long,
)
