/*
 * Finds deleted files in a raw volume by matching known header bytes at the start of each device
 * block, then works out each file's length from a trailer search or from a size field in its
 * header. scan reads the range in block-aligned windows, asks detectAtSector about every block not
 * already covered by an earlier hit, and records a numbered candidate. extract later re-reads
 * exactly that byte range and streams it out. Trailer formats go through findFooter, which reads
 * ahead in its own chunks, and ZIP adds findZipEnd on top of it.
 */
package io.github.veldevel.recover

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.Progress
import io.github.veldevel.core.SeekableBlockDevice
import io.github.veldevel.fs.ReadOnlyVolumeOpener
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Signature-based data carving — recovers deleted files from a raw
 * volume by the file signatures (magic bytes) they left behind, with no
 * filesystem metadata at all. It treats the volume as an anonymous byte stream;
 * the trade is that the original filenames and folder paths are gone (replaced by
 * `carved_NNNNN_off_<offset>.<ext>`).
 *
 * Strictly read-only: the carver only ever reads from the [SeekableBlockDevice].
 * Files can be virtually larger than memory, so extraction streams in blocks.
 *
 * PNG, JPEG, PDF, ZIP and GIF end with a trailer, so the carver finds the end by
 * scanning forward (bounded by a per-format cap); 7z and WAV carry their exact
 * size in the header.
 *
 * [device] is the raw volume device; [scan] walks it for signatures and [extract]
 * copies one candidate's exact byte range to an [OutputStream].
 */
class SignatureCarver(private val device: SeekableBlockDevice) {

    /**
     * Scan for file signatures across [startByteOffset, endByteOffset). Alignment
     * is forced to the device block size so reads/seeks are aligned.
     */
    fun scan(
        startByteOffset: Long = 0L,
        endByteOffset: Long = device.sizeBytes,
        maxResults: Int = 500,
        cancellationToken: CancellationToken = CancellationToken.None,
        onProgress: (Progress) -> Unit = {},
    ): List<CarvedFileCandidate> {
        val blockSize = device.blockSize
        val blockSizeLong = blockSize.toLong()
        // Rounds the start down to a block boundary, so a start of 1000 with 512-byte blocks
        // begins scanning at 512; the end is not rounded.
        val alignedStart = (startByteOffset / blockSizeLong) * blockSizeLong
        val hardEnd = minOf(endByteOffset, device.sizeBytes)
        // Coerced to at least 1 so progress always has a positive total, even when the range is
        // empty or inverted.
        val total = (hardEnd - alignedStart).coerceAtLeast(1)
        // Read window: large enough to batch the scan, always a whole number of blocks.
        val windowBlocks = maxOf(1, WINDOW_BYTES / blockSize)
        // Reused for every window; if a block is bigger than WINDOW_BYTES the window is a single
        // block.
        val window = ByteArray(windowBlocks * blockSize)
        val out = ArrayList<CarvedFileCandidate>()
        var offset = alignedStart
        // Resume point: the offset below which we must not start a new file
        // (a larger file's internal payload bytes would otherwise spawn garbage candidates).
        var nextAvailableOffset = offset

        // Stops at the range end or once maxResults candidates exist; the inner loop checks the
        // cap too, so a window can't overshoot it.
        while (offset < hardEnd && out.size < maxResults) {
            cancellationToken.throwIfCancelled()
            // Floors to whole blocks, so a tail shorter than one block before hardEnd is never
            // examined and ends the loop at the break below.
            val blocksAvailable = ((hardEnd - offset) / blockSizeLong).toInt()
            val blocksToRead = minOf(windowBlocks, blocksAvailable)
            if (blocksToRead <= 0) break
            val bytesRead = blocksToRead * blockSize
            device.seek(offset)
            // The window is refilled from index 0 each time; only its first bytesRead bytes belong
            // to the current window.
            device.read(window, 0, bytesRead)

            var rel = 0
            while (rel < blocksToRead && out.size < maxResults) {
                val sector = rel * blockSize
                val sectorOffset = offset + sector
                // Blocks inside the byte range claimed by an earlier candidate are not examined
                // for new signatures.
                if (sectorOffset < nextAvailableOffset) {
                    rel++
                    continue
                }
                val detected = detectAtSector(window, sector, sectorOffset, hardEnd)
                // A zero size is treated like no match.
                if (detected != null && detected.second > 0L) {
                    val (ext, size) = detected
                    // Indexes start at 1 and follow discovery order, so they match positions in
                    // the returned list.
                    out.add(CarvedFileCandidate(out.size + 1, ext, sectorOffset, size))
                    // Skip to the next sector boundary past this file's data.
                    val firstFreeSector =
                        ((sectorOffset + size + blockSizeLong - 1) / blockSizeLong) * blockSizeLong
                    // Example with 512-byte blocks: a file at 4096 of 1000 bytes ends at 5096, so
                    // scanning resumes at 5120. This may point into a later window, which the skip
                    // check above honours.
                    nextAvailableOffset = firstFreeSector
                }
                rel++
            }
            offset += bytesRead
            // Reported after each window as bytes passed since alignedStart; offset never passes
            // hardEnd because only whole available blocks are read.
            onProgress(Progress(offset - alignedStart, total, Progress.Phase.Verifying))
        }
        // Finished is reported even when the loop stopped early at maxResults; cancellation throws
        // before reaching here.
        onProgress(Progress(total, total, Progress.Phase.Finished))
        return out
    }

    /**
     * Stream a carved candidate's bytes ([candidate.sizeBytes] of them, starting at
     * [CarvedFileCandidate.byteOffset]) to [output]. Never reads beyond the
     * candidate's end, and honours [cancellationToken].
     */
    fun extract(
        candidate: CarvedFileCandidate,
        output: OutputStream,
        cancellationToken: CancellationToken = CancellationToken.None,
    ) {
        val blockSize = device.blockSize
        val blockSizeLong = blockSize.toLong()
        // Copy in whole-block chunks (last chunk may over-read past sizeBytes into the
        // tail of the last block — we only write sizeBytes worth).
        val chunkSize = maxOf(blockSize, (WINDOW_BYTES / blockSize) * blockSize)
        // chunkSize is WINDOW_BYTES rounded down to a multiple of the block size, at least one
        // block; with 4096-byte blocks that is 64 blocks.
        val buf = ByteArray(chunkSize)
        var remaining = candidate.sizeBytes
        var currentOffset = candidate.byteOffset
        while (remaining > 0) {
            cancellationToken.throwIfCancelled()
            val alignedOffset = (currentOffset / blockSizeLong) * blockSizeLong
            // Offset of the first wanted byte inside its block; zero for candidates from scan,
            // which start on block boundaries, and it stays zero after each full chunk.
            val intraBlock = (currentOffset - alignedOffset).toInt()
            // Logical bytes we still need (capped by buffer capacity and remaining).
            val logicalNeeded = minOf(remaining, (chunkSize - intraBlock).toLong()).toInt()
            // Align read span to block boundary to avoid partial-block reads.
            val alignedNeeded = ((intraBlock + logicalNeeded + blockSize - 1) / blockSize) * blockSize
            device.seek(alignedOffset)
            device.read(buf, 0, alignedNeeded)
            output.write(buf, intraBlock, logicalNeeded)
            currentOffset += logicalNeeded
            remaining -= logicalNeeded
        }
        // The stream is flushed but left open for the caller; a zero-size candidate writes nothing
        // and only flushes.
        output.flush()
    }

    // Returns (extension, exact size) for a signature recognised at [off], or null.
    private fun detectAtSector(
        buf: ByteArray,
        off: Int,
        absOffset: Long,
        hardEnd: Long,
    ): Pair<String, Long>? = when {
        // PNG: 89 50 4E 47 0D 0A 1A 0A ; ends with IEND chunk (49 45 4E 44) + CRC.
        buf[off].u() == 0x89 && buf[off + 1].u() == 0x50 && buf[off + 2].u() == 0x4E &&
            buf[off + 3].u() == 0x47 && buf[off + 4].u() == 0x0D && buf[off + 5].u() == 0x0A &&
            buf[off + 6].u() == 0x1A && buf[off + 7].u() == 0x0A -> {
            // The length runs from the signature through the trailer's last byte; with no trailer
            // inside the cap or before hardEnd this branch yields null instead of trying the other
            // formats.
            val end = findFooter(absOffset, PNG_IEND, MAX_PNG_BYTES, hardEnd)
            if (end != null) "png" to end else null
        }
        // JPEG: FF D8 FF ; ends with FF D9.
        buf[off].u() == 0xFF && buf[off + 1].u() == 0xD8 && buf[off + 2].u() == 0xFF &&
            buf[off + 3].u() in JPEG_APP_MARKERS -> {
            // A fourth byte outside JPEG_APP_MARKERS is not treated as JPEG.
            val end = findFooter(absOffset, JPEG_EOI, MAX_JPEG_BYTES, hardEnd)
            if (end != null) "jpg" to end else null
        }
        // PDF: %PDF- ; ends with the first %%EOF within the cap.
        buf[off].u() == 0x25 && buf[off + 1].u() == 0x50 && buf[off + 2].u() == 0x44 &&
            buf[off + 3].u() == 0x46 && buf[off + 4].u() == 0x2D -> {
            // The earliest trailer found ends the file, even when later bytes hold another one.
            val end = findFooter(absOffset, PDF_EOF, MAX_PDF_BYTES, hardEnd)
            if (end != null) "pdf" to end else null
        }
        // ZIP: PK 03 04 ; ends at the EOCD record + its comment.
        buf[off].u() == 0x50 && buf[off + 1].u() == 0x4B && buf[off + 2].u() == 0x03 &&
            buf[off + 3].u() == 0x04 -> {
            val end = findZipEnd(absOffset, MAX_ZIP_BYTES, hardEnd)
            if (end != null) "zip" to end else null
        }
        // 7z: magic 37 7A BC AF 27 1C ; exact size from start header in bytes 12-27.
        buf[off].u() == 0x37 && buf[off + 1].u() == 0x7A && buf[off + 2].u() == 0xBC &&
            buf[off + 3].u() == 0xAF && buf[off + 4].u() == 0x27 && buf[off + 5].u() == 0x1C -> {
            // The slice makes index 0 the signature, so getLong(12) and getLong(20) read the
            // little-endian 64-bit fields at header offsets 12 and 20.
            val bb = ByteBuffer.wrap(buf, off, 32).slice().order(ByteOrder.LITTLE_ENDIAN)
            val nextOffset = bb.getLong(12)   // relative to end of start header
            val nextSize   = bb.getLong(20)
            // Example: nextOffset 1000 and nextSize 200 give 1232 bytes.
            val totalSize  = 32L + nextOffset + nextSize   // start header + packed streams + end header
            // A negative offset, a zero size, a total above MAX_7Z_BYTES or a file running past
            // hardEnd rejects the match.
            if (nextOffset >= 0 && nextSize > 0 && totalSize <= MAX_7Z_BYTES && absOffset + totalSize <= hardEnd)
                "7z" to totalSize
            else null
        }
        // WAV: RIFF????WAVE ; exact size from the RIFF chunk-size field (bytes 4-7).
        buf[off].u() == 0x52 && buf[off + 1].u() == 0x49 && buf[off + 2].u() == 0x46 &&
            buf[off + 3].u() == 0x46 && buf[off + 8].u() == 0x57 && buf[off + 9].u() == 0x41 &&
            buf[off + 10].u() == 0x56 && buf[off + 11].u() == 0x45 -> {
            val riffSize = ByteBuffer.wrap(buf, off + 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN).getInt().toLong() and 0xFFFFFFFFL
            // The RIFF size field excludes its own 8-byte tag and size; a field of 36 gives the
            // 44-byte minimum accepted below.
            val totalSize = 8L + riffSize
            if (totalSize in 44L..MAX_WAV_BYTES && absOffset + totalSize <= hardEnd) "wav" to totalSize
            else null
        }
        // GIF: GIF87a / GIF89a ; ends with trailer 00 3B (bounded scan).
        buf[off].u() == 0x47 && buf[off + 1].u() == 0x49 && buf[off + 2].u() == 0x46 &&
            buf[off + 3].u() == 0x38 &&
            (buf[off + 4].u() == 0x37 || buf[off + 4].u() == 0x39) &&
            buf[off + 5].u() == 0x61 -> {
            val end = findFooter(absOffset, GIF_TRAILER, MAX_GIF_BYTES, hardEnd)
            if (end != null) "gif" to end else null
        }
        else -> null
    }

    /**
     * Bytes from [startOff] (inclusive) through the end of the first occurrence of
     * [footer] within `min(startOff + maxBytes, hardEnd)`, or null if it doesn't
     * appear within that span.
     */
    private fun findFooter(startOff: Long, footer: ByteArray, maxBytes: Long, hardEnd: Long): Long? {
        val blockSize = device.blockSize
        // The search ends at the per-format cap or at hardEnd, whichever comes first.
        val scanEnd = minOf(startOff + maxBytes, hardEnd)
        // +footer.size keeps room for a footer straddling two chunks.
        val chunk = maxOf(blockSize, FOOTER_SCAN_CHUNK)
        // carry holds at most footer.size - 1 bytes kept from the previous read followed by one
        // new chunk, so it never overflows.
        val carry = ByteArray(footer.size + chunk)
        var carried = 0
        var pos = startOff
        while (pos < scanEnd) {
            var toRead = minOf(chunk.toLong(), scanEnd - pos).toInt()
            // Read must be block-aligned for the device; round up and cap to remaining device.
            val alignedToRead = ((toRead + blockSize - 1) / blockSize) * blockSize
            // If rounding the read up to whole blocks would pass the device size, the search stops
            // and returns null.
            if (pos + alignedToRead > device.sizeBytes) break
            // Only toRead of these bytes are copied into carry; the rest of the rounded-up block
            // is ignored.
            val tmp = ByteArray(alignedToRead)
            device.seek(pos)
            device.read(tmp, 0, alignedToRead)
            toRead = minOf(toRead, tmp.size)
            System.arraycopy(tmp, 0, carry, carried, toRead)
            val total = carried + toRead
            val idx = indexOfBytes(carry, footer, total)
            // carry[0] sits at absolute pos - carried, so this is the length from startOff through
            // the footer's last byte. Example: startOff 0 and the JPEG trailer; a first
            // 65,536-byte read without a match keeps 1 byte, and a match at idx 0 on the next read
            // means the trailer starts at 65,535, giving 65,537.
            if (idx >= 0) return (pos - carried) + idx + footer.size - startOff
            // Hold back the last (footer.size - 1) bytes in case the footer spans the next read.
            val keep = minOf(footer.size - 1, total)
            carried = keep
            if (keep > 0) System.arraycopy(carry, total - keep, carry, 0, keep)
            // Advances by the bytes actually scanned, so the next read starts right after them.
            pos += toRead
        }
        return null
    }

    /**
     * End of a ZIP (starting PK 03 04): scan to the End-Of-Central-Directory signature,
     * then add its 22-byte record plus its trailing ZIP comment.
     */
    private fun findZipEnd(startOff: Long, maxBytes: Long, hardEnd: Long): Long? {
        // eocd is the length from startOff through the end of the signature, so adding it gives
        // the absolute offset just past the signature.
        val eocd = findFooter(startOff, ZIP_EOCD, maxBytes, hardEnd) ?: return null
        val eocdAbs = startOff + eocd
        // eocdAbs is just past the 4-byte signature; the 22-byte record starts 4 back.
        val eocdStart = eocdAbs - 4
        // eocdAbs + 18 equals eocdStart + 22, so the whole fixed record must lie before hardEnd
        // before it is read.
        if (eocdAbs + 18 > hardEnd) return null
        val record = ReadOnlyVolumeOpener.readBytes(device, eocdStart, 22)
        // 2-byte comment length sits at offset 20 of the record.
        val commentLength = ByteBuffer.wrap(record, 20, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
        // Example: a signature at startOff + 5000 and a 10-byte comment give 5000 + 22 + 10 = 5032
        // bytes.
        val zipSize = eocdStart - startOff + 22 + commentLength
        // Only the signature search is bounded by maxBytes, so the comment may extend past the cap
        // but must still end by hardEnd.
        return if (startOff + zipSize <= hardEnd) zipSize else null
    }

    private fun indexOfBytes(haystack: ByteArray, needle: ByteArray, limit: Int): Int {
        // Only the first limit bytes are searched; when limit is smaller than the needle, maxStart
        // is negative, the range is empty and the result is -1.
        val maxStart = limit - needle.size
        outer@ for (i in 0..maxStart) {
            // A mismatched byte moves the outer loop to the next start position.
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    /**
     * Kotlin bytes are signed, so masking to 0..255 lets comparisons with literals such as 0x89
     * match.
     */
    private fun Byte.u(): Int = toInt() and 0xFF

    private companion object {
        /**
         * Bytes per scan window, rounded down to whole blocks in scan.
         */
        private const val WINDOW_BYTES = 256 * 1024
        /**
         * Bytes per findFooter read, raised to one block when blocks are larger.
         */
        private const val FOOTER_SCAN_CHUNK = 64 * 1024
        /**
         * Caps bound both trailer searches and header-declared sizes; a file whose end lies beyond
         * its cap is not reported.
         */
        private const val MAX_PNG_BYTES = 20L * 1024 * 1024
        private const val MAX_JPEG_BYTES = 20L * 1024 * 1024
        private const val MAX_PDF_BYTES = 50L * 1024 * 1024
        private const val MAX_ZIP_BYTES = 50L * 1024 * 1024
        private const val MAX_7Z_BYTES  = 256L * 1024 * 1024
        private const val MAX_WAV_BYTES = 256L * 1024 * 1024
        private const val MAX_GIF_BYTES = 15L * 1024 * 1024

        /**
         * Trailer sequences for findFooter; the returned length includes every byte of the matched
         * sequence.
         */
        private val PNG_IEND = byteArrayOf(
            0x49, 0x45, 0x4E, 0x44, 0xAE.toByte(), 0x42, 0x60, 0x82.toByte(),
        )
        private val JPEG_EOI = byteArrayOf(0xFF.toByte(), 0xD9.toByte())
        private val PDF_EOF = "%%EOF".toByteArray(Charsets.US_ASCII)
        private val ZIP_EOCD = byteArrayOf(0x50, 0x4B, 0x05, 0x06)
        private val GIF_TRAILER = byteArrayOf(0x00, 0x3B)
        /**
         * Accepted values for the byte after FF D8 FF in the JPEG check.
         */
        private val JPEG_APP_MARKERS = intArrayOf(0xE0, 0xE1, 0xE2, 0xDB, 0xFE)
    }
}
