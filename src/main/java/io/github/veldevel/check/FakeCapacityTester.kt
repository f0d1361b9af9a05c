/*
 * Checks whether a block device really stores as many sectors as it reports. It writes sectors
 * tagged with a per-run nonce, their own LBA and a CRC32, then reads them back. quickProbe writes
 * a sparse, ascending set of LBAs before reading any of them, while fullTest writes every sector
 * and then reads back in chunks. Every read goes through verifyTaggedSector, which returns Valid,
 * Corrupt or Aliased; an intact tag carrying another LBA means a later write landed on that
 * storage. On failure, one of two searches that write and re-read single sectors estimates
 * the usable sector count for the returned FakeCapacityReport.
 */
package io.github.veldevel.check

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.Progress
import io.github.veldevel.core.SeekableBlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Host-side counterfeit-capacity tester.
 *
 * - `quickProbe`: tests power-of-two checkpoints from 1 MiB upward and evenly spaced sparse samples to find wraps quickly.
 * - `fullTest`: writes and reads every sector with the same CRC32+LBA-tagged pattern.
 * - A search to estimate the real capacity when a probed sector fails.
 */
class FakeCapacityTester(
    private val blockDevice: SeekableBlockDevice,
    private val runNonce: Long = System.nanoTime() xor 0x52_55_46_49_44L,
) {
    /**
     * Fast mode. Tests sparse LBAs at power-of-two byte checkpoints from 1 MiB, their neighbours, and evenly spaced samples.
     * Any aliased sector yields `CounterfeitWraparound`. If LBA `0` itself was aliased, the real usable capacity is
     * found by writing LBA `0` against factors of the LBA that overwrote it; otherwise a binary search runs between
     * the last good and the first bad probed LBA.
     */
    fun quickProbe(
        cancellationToken: CancellationToken = CancellationToken.None,
        onProgress: (Progress) -> Unit = {},
    ): FakeCapacityReport {
        val bs = blockDevice.blockSize
        val size = blockDevice.sizeBytes
        // Integer division drops any trailing partial sector, so only whole sectors are probed.
        val total = size / bs
        require(total >= 16L) { "Device too small for capacity verification." }

        val lbas = buildQuickProbeLbas(total, bs)
        // Progress counts one write and one read per probe LBA, hence the doubled total.
        val totalSteps = lbas.size.toLong() * 2L
        var done = 0L

        // All probes are written before any is read, so a write that the device maps onto an
        // earlier probe's storage overwrites that probe and shows up in the read pass.
        for (lba in lbas) {
            cancellationToken.throwIfCancelled()
            val sector = buildTaggedSector(lba, bs)
            blockDevice.seek(lba * bs)
            blockDevice.write(sector, 0, bs)
            done++
            onProgress(Progress(done, totalSteps, Progress.Phase.Writing))
        }
        // Flush so every probe write is pushed to the device before the read pass starts.
        blockDevice.flush()

        val buf = ByteArray(bs)
        var firstBadLba: Long? = null
        var firstAliasedTarget: Long? = null
        var aliased = false
        // lastGoodLba advances only while no failure has been seen, so it ends as the highest
        // verified probe below the first bad one; -1 means no probe below the failure verified.
        var lastGoodLba = -1L

        for (lba in lbas) {
            cancellationToken.throwIfCancelled()
            blockDevice.seek(lba * bs)
            blockDevice.read(buf, 0, bs)
            done++
            onProgress(Progress(done, totalSteps, Progress.Phase.Verifying))

            // Probes come back in ascending LBA order, so the first failure recorded is the lowest
            // failing probe; later failures only set aliased.
            when (val check = verifyTaggedSector(buf, expectedLba = lba)) {
                is SectorCheck.Valid -> if (firstBadLba == null) lastGoodLba = lba
                is SectorCheck.Aliased -> {
                    aliased = true
                    if (firstBadLba == null) {
                        firstBadLba = lba
                        firstAliasedTarget = check.actualLba
                    }
                }
                SectorCheck.Corrupt -> if (firstBadLba == null) firstBadLba = lba
            }
        }

        if (firstBadLba == null) {
            onProgress(Progress(totalSteps, totalSteps, Progress.Phase.Finished))
            return FakeCapacityReport(
                advertisedBytes = blockDevice.sizeBytes,
                usableBytes = blockDevice.sizeBytes,
                verdict = FakeCapacityVerdict.Genuine,
                firstFailureOffset = null,
                firstAliasedOffset = null,
                message = "Quick probe verified ${lbas.size} boundary sectors cleanly.",
            )
        }

        // When the first failing probe is LBA 0 and it holds another LBA's tag, there is no good
        // probe below it, so the wrap search tests LBA 0 against candidates. Otherwise the
        // writable search narrows between lastGoodLba and the first bad probe. With no good probe
        // below a non-aliased failure the estimate is 0.
        val effectiveUsableSectors = when {
            aliased && firstBadLba == 0L && firstAliasedTarget != null -> {
                factorSearchWrapBoundary(
                    wrapTarget = firstAliasedTarget,
                    sectorSize = bs,
                    cancellationToken = cancellationToken,
                )
            }
            lastGoodLba >= 0L -> {
                binarySearchWritableBoundary(
                    lowestLikelyGood = lastGoodLba,
                    highestLikelyBad = firstBadLba,
                    sectorSize = bs,
                    cancellationToken = cancellationToken,
                )
            }
            else -> 0L
        }
        // Sector count times block size, e.g. 3,072 sectors of 512 bytes give 1,572,864 usable
        // bytes.
        val usableBytes = effectiveUsableSectors * bs
        // Any aliased probe, even one after a corrupt first failure, makes the verdict
        // CounterfeitWraparound.
        val verdict = if (aliased) FakeCapacityVerdict.CounterfeitWraparound else FakeCapacityVerdict.CorruptedOrUnwritable

        onProgress(Progress(totalSteps, totalSteps, Progress.Phase.Finished))
        return FakeCapacityReport(
            advertisedBytes = blockDevice.sizeBytes,
            usableBytes = usableBytes,
            verdict = verdict,
            firstFailureOffset = firstBadLba * bs,
            firstAliasedOffset = firstAliasedTarget?.times(bs),
            message = if (aliased) {
                "Counterfeit wraparound detected: LBA $firstBadLba was overwritten by LBA $firstAliasedTarget. " +
                    "Estimated real usable capacity: $usableBytes bytes."
            } else {
                "Data verification failed at LBA $firstBadLba. Estimated usable capacity: $usableBytes bytes."
            },
        )
    }

    /**
     * Full test: write every sector, then read every sector and compare the same pattern.
     * This writes the entire drive.
     */
    fun fullTest(
        chunkSectors: Int = 2_048,
        cancellationToken: CancellationToken = CancellationToken.None,
        onProgress: (Progress) -> Unit = {},
    ): FakeCapacityReport {
        val bs = blockDevice.blockSize
        val size = blockDevice.sizeBytes
        val total = size / bs
        require(total > 0L)
        // A chunkSectors of zero or less is raised to 1, so each pass still advances.
        val chunk = chunkSectors.coerceAtLeast(1)
        // One buffer holds a whole chunk and is reused by both passes; the default 2,048 sectors
        // of 512 bytes make it 1 MiB.
        val buf = ByteArray(chunk * bs)
        val totalSteps = total * 2L
        var done = 0L

        // Write every sector in contiguous chunks.
        run {
            var lba = 0L
            while (lba < total) {
                cancellationToken.throwIfCancelled()
                // The last chunk is clipped to the remaining sectors, e.g. 10,000 sectors in
                // chunks of 2,048 give four full chunks and one of 1,808.
                val n = minOf(chunk.toLong(), total - lba).toInt()
                for (i in 0 until n) {
                    // Each sector is tagged with its own LBA at its offset in the buffer, so the
                    // whole chunk goes out in a single write.
                    fillTaggedSector(buf, i * bs, lba + i, bs)
                }
                blockDevice.seek(lba * bs)
                blockDevice.write(buf, 0, n * bs)
                done += n
                onProgress(Progress(done, totalSteps, Progress.Phase.Writing))
                lba += n
            }
            blockDevice.flush()
        }

        // Verify every sector in contiguous chunks.
        var firstBadLba: Long? = null
        var firstAliasedTarget: Long? = null
        var aliased = false
        run {
            var lba = 0L
            while (lba < total) {
                cancellationToken.throwIfCancelled()
                val n = minOf(chunk.toLong(), total - lba).toInt()
                blockDevice.seek(lba * bs)
                blockDevice.read(buf, 0, n * bs)
                for (i in 0 until n) {
                    val sectorLba = lba + i
                    val off = i * bs
                    // Copied out because verifyTaggedSector takes the sector length from the array
                    // size and reads the CRC from the array's last four bytes.
                    val sector = buf.copyOfRange(off, off + bs)
                    when (val check = verifyTaggedSector(sector, sectorLba)) {
                        is SectorCheck.Valid -> Unit
                        is SectorCheck.Aliased -> {
                            aliased = true
                            if (firstBadLba == null) {
                                firstBadLba = sectorLba
                                firstAliasedTarget = check.actualLba
                            }
                        }
                        SectorCheck.Corrupt -> if (firstBadLba == null) firstBadLba = sectorLba
                    }
                }
                lba += n
                done += n
                onProgress(Progress(done, totalSteps, Progress.Phase.Verifying))
                // Reading stops once a failure and an alias have both been seen; a corrupt sector
                // alone keeps the scan going. After an early stop, the Finished update jumps
                // progress to the total.
                if (firstBadLba != null && aliased) break
            }
        }
        onProgress(Progress(totalSteps, totalSteps, Progress.Phase.Finished))

        if (firstBadLba == null) {
            return FakeCapacityReport(
                advertisedBytes = blockDevice.sizeBytes,
                usableBytes = blockDevice.sizeBytes,
                verdict = FakeCapacityVerdict.Genuine,
                firstFailureOffset = null,
                firstAliasedOffset = null,
                message = "Full sequential test passed for all $total sectors.",
            )
        }

        // Every sector before the first failure verified, so firstBadLba is itself the usable
        // count, unless LBA 0 was aliased, in which case the wrap search decides.
        val usableSectors = if (firstAliasedTarget != null && firstBadLba == 0L) {
            factorSearchWrapBoundary(firstAliasedTarget, bs, cancellationToken)
        } else {
            firstBadLba
        }
        val usableBytes = usableSectors * bs
        return FakeCapacityReport(
            advertisedBytes = blockDevice.sizeBytes,
            usableBytes = usableBytes,
            verdict = if (aliased) FakeCapacityVerdict.CounterfeitWraparound else FakeCapacityVerdict.CorruptedOrUnwritable,
            firstFailureOffset = firstBadLba * bs,
            firstAliasedOffset = firstAliasedTarget?.times(bs),
            message = if (aliased) {
                "Full test detected counterfeit wraparound (LBA $firstBadLba aliased by LBA $firstAliasedTarget). " +
                    "Usable bytes: $usableBytes."
            } else {
                "Full test detected corruption at LBA $firstBadLba. Usable bytes: $usableBytes."
            },
        )
    }

    /**
     * LBA 0 held wrapTarget's tag, so wrapTarget's writes land on LBA 0's storage and it is a
     * multiple of the real sector count. For each prime factor p of wrapTarget, in turn, it writes
     * LBA 0 and then mid = answer / p, flushes, and reads LBA 0 back. If mid's write landed on
     * LBA 0's storage, LBA 0 reads as Aliased and mid, still a multiple, becomes the answer.
     * Returns the smallest such multiple, the real sector count. Both sectors are overwritten
     * each round.
     */
    private fun factorSearchWrapBoundary(
        wrapTarget: Long,
        sectorSize: Int,
        cancellationToken: CancellationToken,
    ): Long {
        val buf = ByteArray(sectorSize)
        var rest = wrapTarget
        var factor = 2L
        var answer = wrapTarget
        while (rest > 1L) {
            if (factor * factor > rest) factor = rest
            if (rest % factor != 0L) {
                factor++
                continue
            }
            rest /= factor
            cancellationToken.throwIfCancelled()
            val mid = answer / factor
            // Salting both sectors with mid changes the stored nonce each round, so tags left by
            // earlier rounds or passes read back as Corrupt rather than Aliased.
            val zeroSector = buildTaggedSector(lba = 0L, sectorSize = sectorSize, salt = mid)
            val midSector = buildTaggedSector(lba = mid, sectorSize = sectorSize, salt = mid)

            blockDevice.seek(0L)
            blockDevice.write(zeroSector, 0, sectorSize)
            blockDevice.seek(mid * sectorSize)
            blockDevice.write(midSector, 0, sectorSize)
            blockDevice.flush()

            blockDevice.seek(0L)
            blockDevice.read(buf, 0, sectorSize)
            if (verifyTaggedSector(buf, expectedLba = 0L, salt = mid) is SectorCheck.Aliased) answer = mid
        }
        return answer
    }

    /**
     * Each round writes, flushes and re-reads one salted sector at mid. A Valid read moves the
     * lower bound to mid + 1, and anything else moves the upper bound below mid. The answer starts
     * at lowestLikelyGood + 1, so the known good probe counts even if every mid fails. Example:
     * lastGood 2,047 and firstBad 4,096 give lo 2,047, hi 4,095 and a first mid of 3,071.
     */
    private fun binarySearchWritableBoundary(
        lowestLikelyGood: Long,
        highestLikelyBad: Long,
        sectorSize: Int,
        cancellationToken: CancellationToken,
    ): Long {
        val buf = ByteArray(sectorSize)
        var lo = lowestLikelyGood
        var hi = highestLikelyBad - 1L
        var answer = lowestLikelyGood + 1L
        while (lo <= hi) {
            cancellationToken.throwIfCancelled()
            val mid = lo + (hi - lo) / 2L
            // Mixes mid into the expected nonce, so the check targets this round's write.
            val salt = mid xor 0x33L
            val sector = buildTaggedSector(mid, sectorSize, salt)
            blockDevice.seek(mid * sectorSize)
            blockDevice.write(sector, 0, sectorSize)
            blockDevice.flush()
            blockDevice.seek(mid * sectorSize)
            blockDevice.read(buf, 0, sectorSize)
            if (verifyTaggedSector(buf, mid, salt) is SectorCheck.Valid) {
                answer = mid + 1L
                lo = answer
            } else {
                hi = mid - 1L
            }
        }
        return answer
    }

    /**
     * Collects the first two LBAs, the last LBA, the checkpoint sectors and 63 evenly spaced
     * samples. The sorted set drops duplicates and yields ascending order, which quickProbe's
     * first-failure bookkeeping relies on. With 512-byte sectors, the 1 MiB checkpoint gives LBAs
     * 2,048 and 2,047.
     */
    private fun buildQuickProbeLbas(totalSectors: Long, sectorSize: Int): List<Long> {
        val lbas = sortedSetOf<Long>()
        lbas += 0L
        lbas += 1L
        lbas += totalSectors - 1L
        // Power-of-two byte checkpoints from 1 MiB up to the advertised size, plus the sector before each.
        var checkpoint = 1L shl 20
        while (checkpoint < blockDevice.sizeBytes) {
            val slba = checkpoint / sectorSize
            // Checkpoints at or past the last sector are skipped, and LBA 0 is not re-added as a
            // neighbour.
            if (slba in 1 until totalSectors) {
                lbas += slba
                if (slba - 1L > 0L) lbas += slba - 1L
            }
            // Stops before doubling could overflow Long.
            if (checkpoint > Long.MAX_VALUE / 2L) break
            checkpoint *= 2L
        }
        // Evenly spaced samples across the addressed space.
        for (i in 1..63) {
            // Takes i/64 of the sector count, rounded down, e.g. 1,000,000 sectors with i = 32
            // give 500,000.
            val lba = (totalSectors * i.toLong()) / 64L
            if (lba in 1 until totalSectors) lbas += lba
        }
        return lbas.toList()
    }

    private fun buildTaggedSector(lba: Long, sectorSize: Int, salt: Long = 0L): ByteArray {
        val out = ByteArray(sectorSize)
        fillTaggedSector(out, 0, lba, sectorSize, salt)
        return out
    }

    /**
     * Little-endian layout: magic, nonce xor salt and LBA (24 bytes), then SplitMix64 words, zero
     * padding up to the last 4 bytes, and a CRC32 of everything before it. A 512-byte sector holds
     * 60 words, 4 padding bytes and the CRC at bytes 508 to 511.
     */
    private fun fillTaggedSector(buf: ByteArray, offset: Int, lba: Long, sectorSize: Int, salt: Long = 0L) {
        // The wrapped buffer's position starts at offset and is an absolute array index, so
        // payloadEnd is computed in the same terms.
        val bb = ByteBuffer.wrap(buf, offset, sectorSize).order(ByteOrder.LITTLE_ENDIAN)
        bb.putLong(MAGIC)
        bb.putLong(runNonce xor salt)
        bb.putLong(lba)
        // The seed mixes the run nonce, the salt and the LBA, so each sector's payload differs.
        var state = (runNonce xor salt) + (lba * 0x9E37_79B9_7F4A_7C15u.toLong())
        val payloadEnd = offset + sectorSize - 4
        while (bb.position() + 8 <= payloadEnd) {
            state = splitMix64(state)
            bb.putLong(state)
        }
        while (bb.position() < payloadEnd) {
            bb.put(0)
        }
        // The CRC covers header, payload and padding, i.e. every byte but the last four.
        val crc = CRC32().apply { update(buf, offset, sectorSize - 4) }.value.toInt()
        bb.putInt(crc)
    }

    /**
     * The header is checked before the CRC: a wrong magic or nonce (data not written with this
     * run's nonce and this salt) is Corrupt, and so is a CRC mismatch. Only an intact tag carrying
     * a different LBA is Aliased, meaning that LBA's write landed here.
     */
    private fun verifyTaggedSector(sector: ByteArray, expectedLba: Long, salt: Long = 0L): SectorCheck {
        val bs = sector.size
        val bb = ByteBuffer.wrap(sector).order(ByteOrder.LITTLE_ENDIAN)
        val magic = bb.long
        val nonce = bb.long
        val recordedLba = bb.long
        if (magic != MAGIC || nonce != (runNonce xor salt)) return SectorCheck.Corrupt

        val crcActual = CRC32().apply { update(sector, 0, bs - 4) }.value.toInt()
        val crcExpected = ByteBuffer.wrap(sector, bs - 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        if (crcActual != crcExpected) return SectorCheck.Corrupt
        return if (recordedLba == expectedLba) SectorCheck.Valid else SectorCheck.Aliased(recordedLba)
    }

    /**
     * Adds a fixed increment and applies the SplitMix64 xor-shift-multiply rounds, ending with a
     * final xor-shift.
     */
    private fun splitMix64(seed: Long): Long {
        var z = seed + 0x9E37_79B9_7F4A_7C15u.toLong()
        z = (z xor (z ushr 30)) * 0xBF58_476D_1CE4_E5B9uL.toLong()
        z = (z xor (z ushr 27)) * 0x94D0_49BB_1331_11EBuL.toLong()
        return z xor (z ushr 31)
    }

    /**
     * Outcome of one sector check; Aliased carries the LBA recorded in the sector read.
     */
    private sealed class SectorCheck {
        data object Valid : SectorCheck()
        data object Corrupt : SectorCheck()
        data class Aliased(val actualLba: Long) : SectorCheck()
    }

    private companion object {
        const val MAGIC = 5932725364622313547L
    }
}
