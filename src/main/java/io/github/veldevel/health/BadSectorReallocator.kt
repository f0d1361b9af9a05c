/*
 * Rewrites known bad sectors in place on drives not identified as SSD or NVMe, gated by a
 * confirmation code. Callers gather LBAs with extractDiscoveredLbas, wrap them with
 * buildChallenge, then pass that challenge and the user's typed code to executeConfirmed.
 * Execution re-checks drive kind and size, snapshots SMART, handles each target sector in
 * ascending order, and snapshots SMART again.
 */
package io.github.veldevel.health

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.Progress
import io.github.veldevel.core.SeekableBlockDevice
import kotlin.math.absoluteValue

/**
 * Raw sector write-back for HDD bad sectors.
 *
 * Escalation order:
 * 1) Re-read with retries.
 * 2) Rewrite readable sectors and verify read-back.
 * 3) Optionally zero-fill unreadable sectors and verify read-back.
 */
class BadSectorReallocator(
    private val blockDevice: SeekableBlockDevice,
    private val smartReader: SatSmartReader? = null
) {
    fun buildChallenge(
        identify: AtaIdentifyInfo,
        discoveredLbas: List<Long>,
        allowZeroUnreadable: Boolean = false,
        isNvme: Boolean = false
    ): BadSectorWriteChallenge {
        enforceHddOnly(identify, isNvme)
        // Duplicates are dropped and LBAs sorted ascending, so first() is the lowest LBA; an empty
        // list throws IllegalArgumentException.
        val distinctSorted = discoveredLbas.distinct().sorted()
        require(distinctSorted.isNotEmpty()) { "No discovered bad sectors from scan or self-test log." }

        // The remainder lies in -8999..8999, so its absolute value plus 1000 always gives a
        // four-digit code; e.g. an xor of -12345 gives remainder -3345 and code 4345.
        val code = (1000 + ((identify.model.hashCode() xor distinctSorted.first().hashCode()) % 9000).absoluteValue).toString()
        return BadSectorWriteChallenge(
            driveModel = identify.model,
            driveSizeBytes = blockDevice.sizeBytes,
            targetLbas = distinctSorted,
            allowZeroUnreadable = allowZeroUnreadable,
            confirmationCode = code
        )
    }

    fun extractDiscoveredLbas(
        scanReport: SurfaceScanReport?,
        smartReport: SatSmartReport?
    ): List<Long> {
        val fromScan = scanReport?.badSectors?.map { it.lba } ?: emptyList()
        val fromSelfTest = smartReport?.selfTestLog
            ?.mapNotNull { it.failingLba }
            ?: emptyList()
        // Null reports and entries without a failing LBA add nothing; the sorted set merges
        // duplicates across both sources, so the result is ascending and may be empty.
        return (fromScan + fromSelfTest).toSortedSet().toList()
    }

    fun executeConfirmed(
        identify: AtaIdentifyInfo,
        challenge: BadSectorWriteChallenge,
        typedConfirmation: String,
        isNvme: Boolean = false,
        cancellationToken: CancellationToken = CancellationToken.None,
        onProgress: (Progress) -> Unit = {}
    ): BadSectorReallocationResult {
        enforceHddOnly(identify, isNvme)
        require(challenge.isConfirmedBy(typedConfirmation)) {
            "Confirmation code mismatch. Expected ${challenge.confirmationCode}."
        }
        // Size is the only drive property compared with the challenge, so the LBAs are not written
        // to a device of a different size.
        require(challenge.driveSizeBytes == blockDevice.sizeBytes) {
            "Connected drive size changed since confirmation challenge was created."
        }

        val before = readSmartSnapshot()
        val sectorBytes = blockDevice.blockSize
        val sectorBuffer = ByteArray(sectorBytes)
        val verifyBuffer = ByteArray(sectorBytes)
        // Never written into, so it stays all zeros for every zero-fill.
        val zeroBuffer = ByteArray(sectorBytes)

        var rewritten = 0
        var zeroed = 0
        var skipped = 0
        var failed = 0

        challenge.targetLbas.forEachIndexed { index, lba ->
            cancellationToken.throwIfCancelled()

            // Fills sectorBuffer with the sector's current bytes; on success those exact bytes are
            // written back, so readable data is preserved.
            val readOk = tryReadWithRetries(lba, sectorBuffer, retries = 3)
            if (readOk) {
                val rewriteOk = runCatching {
                    val offset = lba * sectorBytes
                    blockDevice.seek(offset)
                    blockDevice.write(sectorBuffer, 0, sectorBytes)
                    blockDevice.flush()

                    // Reading back after the flush and comparing byte for byte decides success; a
                    // short read, a mismatch or any exception counts the sector as failed.
                    blockDevice.seek(offset)
                    val read = blockDevice.read(verifyBuffer, 0, sectorBytes)
                    read == sectorBytes && verifyBuffer.contentEquals(sectorBuffer)
                }.getOrDefault(false)

                if (rewriteOk) rewritten += 1 else failed += 1
            } else if (challenge.allowZeroUnreadable) {
                val zeroOk = runCatching {
                    val offset = lba * sectorBytes
                    blockDevice.seek(offset)
                    blockDevice.write(zeroBuffer, 0, sectorBytes)
                    blockDevice.flush()

                    blockDevice.seek(offset)
                    val read = blockDevice.read(verifyBuffer, 0, sectorBytes)
                    read == sectorBytes && verifyBuffer.contentEquals(zeroBuffer)
                }.getOrDefault(false)

                if (zeroOk) zeroed += 1 else failed += 1
            } else {
                skipped += 1
            }

            // One Writing update per target after its outcome is counted, followed by a single
            // Finished update after the second SMART read.
            onProgress(
                Progress(
                    current = index + 1L,
                    total = challenge.targetLbas.size.toLong(),
                    phase = Progress.Phase.Writing
                )
            )
        }

        val after = readSmartSnapshot()
        onProgress(
            Progress(
                current = challenge.targetLbas.size.toLong(),
                total = challenge.targetLbas.size.toLong(),
                phase = Progress.Phase.Finished
            )
        )

        return BadSectorReallocationResult(
            attemptedSectors = challenge.targetLbas.size,
            rewrittenReadableSectors = rewritten,
            zeroedUnreadableSectors = zeroed,
            skippedUnreadableSectors = skipped,
            failedSectors = failed,
            smartBefore = before,
            smartAfter = after
        )
    }

    /**
     * Throws IllegalStateException for NVMe or SSD; drives whose media kind is Unknown are let
     * through.
     */
    private fun enforceHddOnly(identify: AtaIdentifyInfo, isNvme: Boolean) {
        check(!isNvme && identify.mediaKind != DriveMediaKind.Ssd) {
            "Bad-sector write-back is refused on SSD/NVMe drives."
        }
    }

    private fun tryReadWithRetries(lba: Long, buffer: ByteArray, retries: Int): Boolean {
        // retries is the total number of attempts; values below 1 still give one, and the return
        // inside repeat exits the function on the first full read.
        val attempts = retries.coerceAtLeast(1)
        repeat(attempts) {
            val ok = runCatching {
                val offset = lba * blockDevice.blockSize
                blockDevice.seek(offset)
                blockDevice.read(buffer, 0, blockDevice.blockSize) == blockDevice.blockSize
            }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }

    /**
     * Returns null without a reader, or when the report read throws or yields null, and keeps only
     * the reallocated, pending and uncorrectable counts.
     */
    private fun readSmartSnapshot(): SmartErrorSnapshot? {
        val reader = smartReader ?: return null
        return runCatching { reader.readSmartReport() }
            .getOrNull()
            ?.let {
                SmartErrorSnapshot(
                    reallocatedSectors = it.reallocatedSectors,
                    pendingSectors = it.pendingSectors,
                    uncorrectableSectors = it.uncorrectableSectors
                )
            }
    }
}
