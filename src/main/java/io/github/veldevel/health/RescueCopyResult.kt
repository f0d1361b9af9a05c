/*
 * Holds byte totals and bad sector spans reported by a rescue run.
 */
package io.github.veldevel.health

data class RescueCopyResult(
    val totalBytes: Long,
    val rescuedBytes: Long,
    val badBytes: Long,
    val remainingBytes: Long,
    val badSectorRanges: List<RescueSpan>,
)
