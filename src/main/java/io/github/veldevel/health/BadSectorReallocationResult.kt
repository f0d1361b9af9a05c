/*
 * Tallies one write-back run by outcome, with SMART snapshots from before and after that are null
 * when unavailable.
 */
package io.github.veldevel.health

data class BadSectorReallocationResult(
    val attemptedSectors: Int,
    val rewrittenReadableSectors: Int,
    val zeroedUnreadableSectors: Int,
    val skippedUnreadableSectors: Int,
    val failedSectors: Int,
    val smartBefore: SmartErrorSnapshot?,
    val smartAfter: SmartErrorSnapshot?
)
