/*
 * Keeps the state of a rescue run as a list of sector spans and converts it to and from
 * tab-separated text. initial starts with one Untried span over the whole drive. coalesce rewrites
 * the shared mutable spans list in place. serialize writes rows in list order, so calling coalesce
 * first gives sorted, merged output that parse can read back.
 */
package io.github.veldevel.health

/**
 * Text mapfile of a rescue run. One row per contiguous span.
 *
 * Format:
 *
 *   # Veldevel Rescue Mapfile v1
 *   # totalSectors=512 blockSize=512
 *   0       255      +
 *   255     1        -
 *   256     256      ?
 *
 * Rows are `<startSector> <sectorCount> <statusChar>`.
 */
data class RescueMapfile(
    val totalSectors: Long,
    val blockSize: Int,
    val spans: MutableList<RescueSpan>,
) {
    /** Serialise to the text representation. */
    fun serialize(): String {
        val sb = StringBuilder()
        sb.append("# Veldevel Rescue Mapfile v1\n")
        sb.append("# totalSectors=$totalSectors blockSize=$blockSize\n")
        for (span in spans) {
            // Fields are separated by tabs; parse splits on tabs or spaces, so either form reads
            // back.
            sb.append("${span.startSector}\t${span.sectorCount}\t${span.status.code}\n")
        }
        return sb.toString()
    }

    /** Count sectors with [status]. */
    fun countByStatus(status: RescueSpanStatus): Long =
        spans.filter { it.status == status }.sumOf { it.sectorCount }

    /** Sort spans, drop empty ones and merge adjacent spans with the same status. */
    fun coalesce() {
        // An empty or one-span list is left as is, so a lone zero-length span is not dropped.
        if (spans.size <= 1) return
        spans.sortBy { it.startSector }
        val out = mutableListOf<RescueSpan>()
        for (span in spans) {
            if (span.sectorCount <= 0) continue
            val last = out.lastOrNull()
            // Spans merge only when statuses match and they touch exactly: (0,255,+) then
            // (255,1,+) becomes (0,256,+), while gapped or overlapping spans stay separate.
            if (last != null && last.status == span.status && last.endSectorExclusive == span.startSector) {
                out[out.lastIndex] = last.copy(sectorCount = last.sectorCount + span.sectorCount)
            } else {
                out += span
            }
        }
        // Clearing and refilling keeps the same list object, so any holder of spans sees the
        // merged result.
        spans.clear()
        spans.addAll(out)
    }

    companion object {
        /** Build a one-span untried mapfile covering the whole drive. */
        fun initial(totalSectors: Long, blockSize: Int): RescueMapfile = RescueMapfile(
            totalSectors = totalSectors,
            blockSize = blockSize,
            spans = mutableListOf(
                RescueSpan(0, totalSectors, RescueSpanStatus.Untried),
            ),
        )

        /**
         * Parse the textual mapfile back into a [RescueMapfile]. Without a totalSectors header
         * the total is taken from the furthest span end.
         */
        fun parse(text: String): RescueMapfile {
            var totalSectors = 0L
            var blockSize = 512
            val spans = mutableListOf<RescueSpan>()
            for (rawLine in text.lineSequence()) {
                val line = rawLine.trim()
                if (line.isEmpty()) continue
                if (line.startsWith("#")) {
                    if (line.contains("totalSectors=")) {
                        // Header values are read only from comment lines that contain
                        // totalSectors=; otherwise blockSize stays 512.
                        Regex("totalSectors=(\\d+)").find(line)?.let {
                            totalSectors = it.groupValues[1].toLong()
                        }
                        Regex("blockSize=(\\d+)").find(line)?.let {
                            blockSize = it.groupValues[1].toInt()
                        }
                    }
                    continue
                }
                // Splitting on both tab and space and dropping empty pieces tolerates runs of
                // mixed whitespace.
                val parts = line.split('\t', ' ').filter { it.isNotEmpty() }
                // Rows with fewer than three fields are skipped, while non-numeric start or length
                // makes toLong throw.
                if (parts.size < 3) continue
                val start = parts[0].toLong()
                val length = parts[1].toLong()
                // Only the first character of the status field counts.
                val status = RescueSpanStatus.fromCode(parts[2][0])
                spans += RescueSpan(start, length, status)
            }
            // With no header, rows ending at 256 and 512 give totalSectors 512; a header value of
            // 0 is treated the same as no header.
            if (totalSectors == 0L && spans.isNotEmpty()) {
                totalSectors = spans.maxOf { it.endSectorExclusive }
            }
            return RescueMapfile(totalSectors, blockSize, spans)
        }
    }
}
