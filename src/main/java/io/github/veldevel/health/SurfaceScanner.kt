/*
 * Scans a sector range of a block device chunk by chunk and reports latency, temperature and bad
 * sectors. scan first probes a one-sector SCSI VERIFY at the start LBA when passthrough is
 * available. It then checks each chunk either with runVerify or with a seek-and-read through
 * readChunkSafely. A failed chunk is re-read one sector at a time to locate the bad LBAs. The scan
 * ends early on cancellation, which throws, or when a sampled temperature reaches the limit, and
 * the report's end LBA is wherever it stopped.
 */
package io.github.veldevel.health

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.Progress
import io.github.veldevel.core.SeekableBlockDevice
import io.github.veldevel.usb.Scsi
import io.github.veldevel.usb.ScsiPassthrough

/**
 * Full surface (read/verify) scan. Walks the requested LBA range in fixed-size
 * chunks, uses SCSI VERIFY(10)/(16) when the transport exposes passthrough and
 * otherwise falls back to plain reads. Chunks that fail are re-read a sector at
 * a time to find the bad LBAs. Records per-chunk latency and the peak
 * temperature, and stops early when the temperature limit is reached.
 */
class SurfaceScanner(
    private val blockDevice: SeekableBlockDevice,
    private val passthrough: ScsiPassthrough? = blockDevice as? ScsiPassthrough,
    private val temperatureProvider: (() -> Int?)? = null,
    private val maxTemperatureCelsius: Int = 60,
) {

    fun scan(
        startLba: Long = 0,
        endLbaExclusive: Long = blockDevice.sizeBytes / blockDevice.blockSize,
        bucketBytes: Int = 1024 * 1024,
        cancellationToken: CancellationToken = CancellationToken.None,
        onProgress: (Progress) -> Unit = {},
    ): SurfaceScanReport {
        val blockSize = blockDevice.blockSize.toLong()
        val totalSectors = blockDevice.sizeBytes / blockSize
        // Both bounds are clamped to the device, and an end below the start becomes the start,
        // which yields an empty scan.
        val clampedStart = startLba.coerceIn(0, totalSectors)
        val clampedEnd = endLbaExclusive.coerceIn(clampedStart, totalSectors)
        val totalToScan = clampedEnd - clampedStart
        // With 1 MiB and 512-byte blocks this is 2048 sectors per chunk. A bucket smaller than one
        // block still gives 1.
        val bucketSectors = maxOf(1, bucketBytes / blockSize.toInt())

        var sector = clampedStart
        var peakTemp: Int? = null
        var stoppedForTemperature = false
        val buckets = ArrayList<LatencyBucket>()
        val bad = ArrayList<DiscoveredBadSector>()
        var usingVerify = false
        var sampleCounter = 0

        // Probe VERIFY support once at the start LBA so the decision is made up front.
        if (passthrough != null && probeVerifySupport(clampedStart)) {
            usingVerify = true
        }

        // Both buffers are reused for every read. The bulk buffer fits the largest chunk, and the
        // single-sector buffer fits the per-sector retries.
        val readBuffer = ByteArray(bucketSectors * blockSize.toInt())
        val singleSectorBuffer = ByteArray(blockSize.toInt())

        while (sector < clampedEnd) {
            cancellationToken.throwIfCancelled()

            // Temperature is sampled on the first chunk and every 32nd after it. Thrown errors and
            // null readings are ignored.
            if (temperatureProvider != null && (sampleCounter % 32) == 0) {
                val t = runCatching { temperatureProvider() }.getOrNull()
                if (t != null) {
                    peakTemp = maxOf(peakTemp ?: t, t)
                    // The check runs before the chunk is read, so the chunk that hits the limit is
                    // neither scanned nor counted.
                    if (t >= maxTemperatureCelsius) {
                        stoppedForTemperature = true
                        break
                    }
                }
            }
            sampleCounter++

            val sectorsThisRound = minOf(bucketSectors.toLong(), clampedEnd - sector).toInt()
            val timeStart = System.nanoTime()
            val ok = if (usingVerify && passthrough != null) {
                // Only a VERIFY failure on the first chunk switches the rest of the scan to reads,
                // with that chunk re-read. Later VERIFY failures mark the chunk bad.
                runVerify(passthrough, sector, sectorsThisRound).let { result ->
                    if (!result && sector == clampedStart) {
                        // First verify failed: re-read this chunk and use plain
                        // reads for the rest of the scan.
                        usingVerify = false
                        readChunkSafely(sector, sectorsThisRound, readBuffer)
                    } else {
                        result
                    }
                }
            } else {
                readChunkSafely(sector, sectorsThisRound, readBuffer)
            }
            // The timing covers a fallback re-read too, so the first chunk after a switch can show
            // a higher latency.
            val elapsedMs = (System.nanoTime() - timeStart) / 1_000_000L
            buckets.add(LatencyBucket(sector, sectorsThisRound, elapsedMs, !ok))

            if (!ok) {
                // Read failed in bulk - walk the chunk a sector at a time to
                // pinpoint exactly which LBAs are bad.
                var anyBad = false
                for (i in 0 until sectorsThisRound) {
                    cancellationToken.throwIfCancelled()
                    val oneSector = sector + i
                    // Each failing sector is read a second time, and readableAfterRetry records
                    // whether that second read succeeded.
                    val oneOk = readChunkSafely(oneSector, 1, singleSectorBuffer)
                    if (!oneOk) {
                        val retried = readChunkSafely(oneSector, 1, singleSectorBuffer)
                        anyBad = true
                        bad.add(
                            DiscoveredBadSector(
                                lba = oneSector,
                                readableAfterRetry = retried,
                                message = if (retried) "Failed initial scan, readable on retry"
                                          else "Unreadable on scan and retry",
                            )
                        )
                    }
                }
                // If every single-sector read succeeds, one entry at the chunk's first LBA still
                // records the bulk failure.
                if (!anyBad) {
                    // Bulk read failed but no sector reports as individually bad.
                    bad.add(
                        DiscoveredBadSector(
                            lba = sector,
                            readableAfterRetry = true,
                            message = "Chunk failed initial scan, all sectors readable on single-sector retry",
                        )
                    )
                }
            }

            sector += sectorsThisRound
            // The total is kept at least 1, so an empty range never reports a zero total.
            onProgress(Progress(sector - clampedStart, totalToScan.coerceAtLeast(1), Progress.Phase.Verifying))
        }

        // After a temperature stop this is smaller than totalToScan.
        val finalSectors = sector - clampedStart
        onProgress(Progress(finalSectors, totalToScan.coerceAtLeast(1), Progress.Phase.Finished))
        // usedScsiVerify reflects the final mode, so a scan that fell back after the first chunk
        // reports false.
        return SurfaceScanReport(
            startLba = clampedStart,
            endLbaExclusive = sector,
            scannedSectors = finalSectors,
            usedScsiVerify = usingVerify,
            stoppedForTemperature = stoppedForTemperature,
            peakTemperatureCelsius = peakTemp,
            latencyBuckets = buckets,
            badSectors = bad,
        )
    }

    private fun probeVerifySupport(lba: Long): Boolean {
        val pt = passthrough ?: return false
        // Probes one sector at the given LBA. A passed status enables VERIFY for the whole scan.
        return runVerify(pt, lba, 1)
    }

    private fun runVerify(pt: ScsiPassthrough, lba: Long, blocks: Int): Boolean {
        // VERIFY(10) is used while the LBA fits 32 bits and the count fits 16 bits. For example,
        // LBA 0x1_0000_0000 goes to VERIFY(16).
        val cdb = if (lba <= 0xFFFF_FFFFL && blocks <= 0xFFFF) {
            Scsi.verify10(lba.toInt(), blocks)
        } else {
            Scsi.verify16(lba, blocks)
        }
        // No data is transferred. A thrown error or a null result counts as failure.
        val result = runCatching { pt.execute(cdb, null, 0, dataIn = false) }.getOrNull()
        return result?.passed ?: false
    }

    /**
     * Seeks to the byte offset of lba. A thrown error, or a read shorter than blocks times
     * blockSize, returns false.
     */
    private fun readChunkSafely(lba: Long, blocks: Int, buf: ByteArray): Boolean = runCatching {
        blockDevice.seek(lba * blockDevice.blockSize)
        val read = blockDevice.read(buf, 0, blocks * blockDevice.blockSize)
        read == blocks * blockDevice.blockSize
    }.getOrDefault(false)
}
