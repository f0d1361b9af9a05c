/*
 * One sector span with its status; the end is start plus count.
 */
package io.github.veldevel.health

data class RescueSpan(
    val startSector: Long,
    val sectorCount: Long,
    val status: RescueSpanStatus,
) {
    val endSectorExclusive: Long get() = startSector + sectorCount
}
