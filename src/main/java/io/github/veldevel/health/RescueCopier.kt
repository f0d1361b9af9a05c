/*
 * Copies a block device into an image file and keeps a mapfile that records, per sector range,
 * whether it was read, failed, or is still untried. rescue loads or creates the map and pre-sizes
 * the destination. It then runs a chunked pass over Untried spans, followed by a single-sector
 * pass over NonTrimmed spans. Each walked chunk (pass 1) or span (pass 2) is spliced back into the
 * shared map by replaceSpan and written out by persistMapfile before the next one starts. The
 * returned totals come from the map's final state.
 */
package io.github.veldevel.health

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.Progress
import io.github.veldevel.core.SeekableBlockDevice
import java.io.File
import java.io.RandomAccessFile

/**
 * Sector-level rescue copier that reads a [SeekableBlockDevice] into a destination
 * [File] using a ddrescue-style two-pass strategy:
 *
 * - **Pass 1** (forward, fast): reads chunks of [chunkSectors] sectors. On a read error
 *   the chunk is marked [RescueSpanStatus.NonTrimmed] and left in the mapfile for pass 2.
 * - **Pass 2** (per-sector, slow): re-reads each non-trimmed span one sector at a time
 *   with [sectorRetries] attempts. Good sectors become [RescueSpanStatus.Finished]; bad
 *   sectors become [RescueSpanStatus.BadSector].
 *
 * The mapfile is persisted after each chunk or span so the operation is **resumable**: re-running
 * with the same destination + mapfile skips already-finished spans.
 *
 * The caller owns [sourceDevice] and [destinationFile].
 */
class RescueCopier(
    private val sourceDevice: SeekableBlockDevice,
    private val chunkSectors: Int = 2048,
    private val sectorRetries: Int = 2,
) {

    /**
     * Copies [sourceDevice] into [destinationFile] guided by [mapfile], applying both
     * forward-copy and sector-retry passes. Returns a [RescueCopyResult] with totals.
     *
     * @param destinationFile The partial image file to write into. Extended to the
     *   source device size before writing starts if it is smaller.
     * @param mapfile The mapfile from a prior run (or a fresh one). Updated in-place
     *   as work completes and persisted to this file after each span.
     * @param cancellationToken Checked before each chunk or sector for cooperative cancellation.
     * @param onProgress Called after each chunk/sector of work.
     */
    fun rescue(
        destinationFile: File,
        mapfile: File,
        cancellationToken: CancellationToken = CancellationToken.None,
        onProgress: (Progress) -> Unit = {},
    ): RescueCopyResult {
        val blockSize = sourceDevice.blockSize
        val totalSourceBytes = sourceDevice.sizeBytes
        // Integer division drops any trailing partial sector: 1000 bytes at a 512-byte block size
        // gives 1 sector, so the last 488 bytes are never read.
        val totalSectors = totalSourceBytes / blockSize

        // Load or create mapfile state.
        val mapState = if (mapfile.isFile && mapfile.length() > 0) {
            RescueMapfile.parse(mapfile.readText())
        } else {
            // A missing or empty mapfile falls back to a fresh map covering totalSectors.
            RescueMapfile.initial(totalSectors, blockSize)
        }

        // Ensure destination exists and is pre-allocated.
        destinationFile.parentFile?.mkdirs()
        mapfile.parentFile?.mkdirs()

        // Mode rw creates the destination if absent, and reuses an existing image so sectors
        // rescued by earlier runs stay in place.
        RandomAccessFile(destinationFile, "rw").use { dest ->
            if (dest.length() < sourceDevice.sizeBytes) {
                // Only grows the file; a destination larger than the source keeps its size.
                dest.setLength(sourceDevice.sizeBytes)
            }

            // Sized for the largest chunk pass 1 reads, e.g. 2048 sectors × 512 bytes = 1,048,576
            // bytes.
            val sectorBuffer = ByteArray(chunkSectors.coerceAtLeast(1) * blockSize)
            // Recomputed on each call, so it counts spans already spliced into the map; in pass 2
            // that leaves out the span currently being walked.
            val finishedSectors = { mapState.countByStatus(RescueSpanStatus.Finished) }

            // ---- Pass 1: forward copy ----------------------------------------
            val untriedSpans = mapState.spans
                .filter { it.status == RescueSpanStatus.Untried }

            // Iterates a snapshot taken before any splicing, so replaceSpan can rewrite
            // mapState.spans during the loop without disturbing this iteration.
            for (span in untriedSpans) {
                var lba = span.startSector
                val spanEnd = span.endSectorExclusive

                while (lba < spanEnd) {
                    cancellationToken.throwIfCancelled()
                    // The last chunk is clipped to the span end: a 5000-sector span yields chunks
                    // of 2048, 2048 and 904.
                    val thisChunk = minOf(chunkSectors.toLong(), spanEnd - lba).toInt()

                    val chunkRead = readInto(lba, thisChunk, sectorBuffer, blockSize)
                    // One failed or short read marks the whole chunk NonTrimmed and writes
                    // nothing, leaving whatever the destination already held there.
                    val chunkSpan = if (chunkRead) {
                        dest.seek(lba * blockSize)
                        dest.write(sectorBuffer, 0, thisChunk * blockSize)
                        RescueSpan(lba, thisChunk.toLong(), RescueSpanStatus.Finished)
                    } else {
                        RescueSpan(lba, thisChunk.toLong(), RescueSpanStatus.NonTrimmed)
                    }
                    lba += thisChunk

                    // The map is saved after each chunk: the chunk replaces the front of the span's
                    // untried rest, so a run cancelled or crashed mid-span resumes after it.
                    val rest = RescueSpan(lba, spanEnd - lba, RescueSpanStatus.Untried)
                    val walked = RescueSpan(chunkSpan.startSector, spanEnd - chunkSpan.startSector, RescueSpanStatus.Untried)
                    replaceSpan(mapState, walked, listOf(chunkSpan, rest))
                    persistMapfile(mapfile, mapState)
                    val done = finishedSectors() * blockSize
                    onProgress(
                        Progress(
                            current = done,
                            total = sourceDevice.sizeBytes,
                            phase = Progress.Phase.Writing,
                        ),
                    )
                }
            }

            // ---- Pass 2: sector-level retry ----------------------------------
            val sectorBuf = ByteArray(blockSize)
            val zeroBuf = ByteArray(blockSize)

            // Also a snapshot: it includes NonTrimmed spans left by earlier runs as well as those
            // pass 1 just produced.
            val nonTrimmedSpans = mapState.spans
                .filter { it.status == RescueSpanStatus.NonTrimmed }

            for (span in nonTrimmedSpans) {
                var lba = span.startSector
                val spanEnd = span.endSectorExclusive
                val resultSpans = mutableListOf<RescueSpan>()

                while (lba < spanEnd) {
                    cancellationToken.throwIfCancelled()

                    var success = false
                    // At least one attempt is made; with the default of 2, a sector is read up to
                    // twice, stopping at the first success.
                    repeat(sectorRetries.coerceAtLeast(1)) {
                        if (!success) {
                            success = readInto(lba, 1, sectorBuf, blockSize)
                        }
                    }

                    // Every sector is written in pass 2, good or bad, so the image region matches
                    // the map even where stale data sat.
                    dest.seek(lba * blockSize)
                    if (success) {
                        dest.write(sectorBuf, 0, blockSize)
                        resultSpans += RescueSpan(lba, 1L, RescueSpanStatus.Finished)
                    } else {
                        // Write zeros for bad sectors.
                        dest.write(zeroBuf, 0, blockSize)
                        resultSpans += RescueSpan(lba, 1L, RescueSpanStatus.BadSector)
                    }
                    lba++

                    onProgress(
                        Progress(
                            current = (finishedSectors() + resultSpans
                                .filter { it.status == RescueSpanStatus.Finished }
                                .sumOf { it.sectorCount }) * blockSize,
                            total = sourceDevice.sizeBytes,
                            phase = Progress.Phase.Verifying,
                        ),
                    )
                }

                replaceSpan(mapState, span, resultSpans)
                persistMapfile(mapfile, mapState)
            }

            // Forces written bytes to storage before the file is closed at the end of use.
            dest.fd.sync()
        }

        val rescuedSectors = mapState.countByStatus(RescueSpanStatus.Finished)
        val badSectors = mapState.countByStatus(RescueSpanStatus.BadSector)
        // Sectors that are neither Finished nor BadSector; clamped at zero in case the map's
        // counts exceed totalSectors.
        val untriedSectors = (totalSectors - rescuedSectors - badSectors).coerceAtLeast(0L)

        // Reports the full size as completed even when bad or untried sectors remain; the returned
        // result carries the real split.
        onProgress(
            Progress(
                current = sourceDevice.sizeBytes,
                total = sourceDevice.sizeBytes,
                phase = Progress.Phase.Finished,
            ),
        )

        return RescueCopyResult(
            totalBytes = sourceDevice.sizeBytes,
            rescuedBytes = rescuedSectors * blockSize,
            badBytes = badSectors * blockSize,
            remainingBytes = untriedSectors * blockSize,
            badSectorRanges = mapState.spans.filter {
                it.status == RescueSpanStatus.BadSector
            },
        )
    }

    /**
     * Reads exactly sectors × blockSize bytes into the front of buffer. Any exception or a short
     * read yields false, so callers cannot tell an I/O error from a truncated device.
     */
    private fun readInto(lba: Long, sectors: Int, buffer: ByteArray, blockSize: Int): Boolean =
        runCatching {
            sourceDevice.seek(lba * blockSize)
            val totalBytes = sectors * blockSize
            sourceDevice.read(buffer, 0, totalBytes) == totalBytes
        }.getOrDefault(false)

    private fun replaceSpan(state: RescueMapfile, original: RescueSpan, replacements: List<RescueSpan>) {
        // Locates the span by start and length rather than by identity, matching the snapshot
        // entry to the entry in the live list.
        val idx = state.spans.indexOfFirst {
            it.startSector == original.startSector && it.sectorCount == original.sectorCount
        }
        // With no match, the replacements are dropped and only coalescing happens.
        if (idx >= 0) {
            state.spans.removeAt(idx)
            state.spans.addAll(idx, replacements)
        }
        // Coalescing runs after every splice, and persistMapfile repeats it before serializing.
        state.coalesce()
    }

    private fun persistMapfile(file: File, state: RescueMapfile) {
        state.coalesce()
        // Overwrites the whole mapfile with the serialized map each time.
        file.writeText(state.serialize())
    }
}
