/*
 * Holds one capacity check result: the reported size and verified usable bytes, a verdict, two
 * optional byte offsets and a text detail.
 */
package io.github.veldevel.check

data class FakeCapacityReport(
    val advertisedBytes: Long,
    val usableBytes: Long,
    val verdict: FakeCapacityVerdict,
    val firstFailureOffset: Long?,
    val firstAliasedOffset: Long?,
    val message: String,
) {
    /**
     * Computed from the verdict on each read, so it always agrees with it.
     */
    val isGenuine: Boolean get() = verdict == FakeCapacityVerdict.Genuine
}
