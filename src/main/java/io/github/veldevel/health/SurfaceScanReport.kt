/*
 * Carries the outcome of one surface scan: the covered range, whether VERIFY or plain reads were
 * used, temperature data, per-chunk latencies and any bad sectors found.
 */
package io.github.veldevel.health

/**
 * Full result of a [SurfaceScanner.scan] pass.
 */
data class SurfaceScanReport(
    /** LBA range covered, inclusive start, exclusive end. */
    val startLba: Long,
    val endLbaExclusive: Long,
    val scannedSectors: Long,
    /** True when the device exposed SCSI passthrough and the scan actually used VERIFY(10)/(16). */
    val usedScsiVerify: Boolean,
    /** True when the scan stopped early because a temperature limit was configured and breached. */
    val stoppedForTemperature: Boolean,
    val peakTemperatureCelsius: Int?,
    val latencyBuckets: List<LatencyBucket>,
    val badSectors: List<DiscoveredBadSector>,
) {
    /**
     * This is an integer mean that truncates, so latencies 3 and 4 give 3. It is 0 when no chunk
     * was timed.
     */
    val averageLatencyMs: Long
        get() = if (latencyBuckets.isEmpty()) 0
        else latencyBuckets.sumOf { it.latencyMillis } / latencyBuckets.size

    /**
     * Falls back to 0 for an empty list.
     */
    val maxLatencyMs: Long
        get() = latencyBuckets.maxOfOrNull { it.latencyMillis } ?: 0
}
