/*
 * Holds one decoded self-test log record. passed and inProgress read the upper four bits of
 * statusByte, so 0x0F counts as passed and 0xF3 as still running.
 */
package io.github.veldevel.health

/**
 * One entry in a SMART self-test log.
 */
data class SmartSelfTestEntry(
    val index: Int,
    val lbaLogByte: Int,
    val statusByte: Int,
    /** Drive-reported status for this test, already decoded into a short label. */
    val statusSummary: String,
    /** Percentage of the test remaining at entry time. */
    val remainingPercent: Int,
    /** Drive power-on hours at the time the test completed (raw). */
    val lifetimeHours: Int,
    /** LBA of the first detected failure, or null if not reported / test passed. */
    val failingLba: Long?,
) {
    val passed: Boolean get() = (statusByte ushr 4) == 0
    val inProgress: Boolean get() = (statusByte ushr 4) == 0xF
}
