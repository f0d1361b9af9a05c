package io.github.veldevel.fs

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.SeekableBlockDevice
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Read-only FAT32 volume reader.
 *
 * Supports listing directories and reading file contents from a FAT32 partition
 * by navigating the FAT, cluster chains, and 8.3/LFN directory entries.
 */
internal class Fat32ReadOnlyVolume(
    private val device: SeekableBlockDevice,
    override val partitionStartLba: Long,
) : ReadOnlyVolume {
    override val fileSystem: String = "FAT32"

    // --- FAT32 BPB fields (from boot sector) ---
    private val bytesPerSector: Int
    private val sectorsPerCluster: Int
    private val clusterSize: Int
    private val reservedSectors: Int
    private val fatCount: Int
    private val sectorsPerFat: Long
    private val rootCluster: Long
    private val fatStartLba: Long
    private val dataStartLba: Long
    private val maxCluster: Long
    override val volumeLabel: String?

    init {
        val boot = ReadOnlyVolumeOpener.readSector(device, partitionStartLba)
        val bb = ByteBuffer.wrap(boot).order(ByteOrder.LITTLE_ENDIAN)

        val oem = String(boot, 82, 8, Charsets.US_ASCII)
        if (oem != "FAT32   ") {
            throw IOException("Not a FAT32 boot sector at LBA $partitionStartLba.")
        }

        bytesPerSector = bb.getShort(0x0B).toInt() and 0xFFFF
        sectorsPerCluster = boot[0x0D].toInt() and 0xFF
        if (bytesPerSector !in setOf(512, 1024, 2048, 4096) ||
            sectorsPerCluster !in 1..128 ||
            (sectorsPerCluster and (sectorsPerCluster - 1)) != 0
        ) {
            throw IOException("Invalid FAT32 cluster geometry at LBA $partitionStartLba.")
        }
        clusterSize = bytesPerSector * sectorsPerCluster
        reservedSectors = bb.getShort(0x0E).toInt() and 0xFFFF
        fatCount = boot[0x10].toInt() and 0xFF

        val totalSectors32 = bb.getInt(0x20).toLong() and 0xFFFFFFFFL
        sectorsPerFat = bb.getInt(0x24).toLong() and 0xFFFFFFFFL
        rootCluster = bb.getInt(0x2C).toLong() and 0xFFFFFFFFL

        fatStartLba = partitionStartLba + reservedSectors
        dataStartLba = fatStartLba + fatCount * sectorsPerFat

        val dataSectors = totalSectors32 - reservedSectors - fatCount * sectorsPerFat
        maxCluster = (dataSectors.coerceAtLeast(0L) / sectorsPerCluster) + 1

        val labelRaw = String(boot, 71, 11, Charsets.US_ASCII).trim()
        volumeLabel = if (labelRaw.isNotEmpty()) labelRaw else null
    }

    override fun listDirectory(path: String): List<VolumeEntry> {
        val normalized = path.trim().trim('/', '\\')

        // Navigate to target directory cluster chain
        var dirCluster = rootCluster
        if (normalized.isNotEmpty()) {
            val parts = normalized.split('/', '\\').filter { it.isNotEmpty() }
            for (part in parts) {
                val entries = readDirEntries(dirCluster, "")
                val target = entries.firstOrNull {
                    it.isDirectory && it.name.equals(part, ignoreCase = true)
                } ?: throw IOException("Directory not found: $path")
                dirCluster = target.startClusterOrRecord
            }
        }

        return readDirEntries(dirCluster, normalized)
            .sortedWith(compareByDescending<VolumeEntry> { it.isDirectory }.thenBy { it.name.lowercase() })
    }

    override fun listDeletedFiles(maxEntries: Int, cancellationToken: CancellationToken): List<VolumeEntry> {
        val result = mutableListOf<VolumeEntry>()
        val dirQueue = ArrayDeque<Pair<Long, String>>() // clusterStart to parentPath
        dirQueue.add(rootCluster to "")
        val visitedClusters = hashSetOf<Long>()

        while (dirQueue.isNotEmpty() && result.size < maxEntries) {
            cancellationToken.throwIfCancelled()
            val (dirCluster, parentPath) = dirQueue.removeFirst()
            if (!visitedClusters.add(dirCluster)) continue

            val entries = readDirEntries(dirCluster, parentPath, includeDeleted = true)
            for (entry in entries) {
                if (entry.isDeleted && !entry.isDirectory && entry.sizeBytes > 0L && entry.startClusterOrRecord >= 2L) {
                    result.add(entry)
                    if (result.size >= maxEntries) break
                } else if (!entry.isDeleted && entry.isDirectory && entry.startClusterOrRecord >= 2L) {
                    dirQueue.add(entry.startClusterOrRecord to entry.path)
                }
            }
        }
        return result
    }

    override fun readFile(entry: VolumeEntry, output: OutputStream, cancellationToken: CancellationToken) {
        require(!entry.isDirectory) { "Cannot read directory as file: ${entry.path}" }
        if (entry.sizeBytes <= 0L) return

        var remaining = entry.sizeBytes

        // For deleted entries: use sequential cluster reads (correct for contiguous files)
        // For live entries: follow FAT chain (required for fragmented files)
        val chain: List<Long> = if (entry.isDeleted) {
            val totalClusters = ((entry.sizeBytes + clusterSize - 1) / clusterSize).toInt()
            (0 until totalClusters).map { entry.startClusterOrRecord + it }
                .filter { it in 2L..maxCluster }
        } else {
            followClusterChain(entry.startClusterOrRecord, ((entry.sizeBytes + clusterSize - 1) / clusterSize).toInt() + 1)
        }
        for (cluster in chain) {
            cancellationToken.throwIfCancelled()
            if (remaining <= 0L) break
            val data = readCluster(cluster)
            val toWrite = minOf(remaining, data.size.toLong()).toInt()
            output.write(data, 0, toWrite)
            remaining -= toWrite
        }
        output.flush()
    }

    // --- Internal helpers ---

    /**
     * Reads directory entries from a cluster chain.
     * Handles 8.3 short names with LFN (long file name) sequences.
     */
    private fun readDirEntries(startCluster: Long, parentPath: String, includeDeleted: Boolean = false): List<VolumeEntry> {
        val chain = followClusterChain(startCluster, maxClusters = 4096)
        val entries = mutableListOf<VolumeEntry>()
        val lfnParts = mutableListOf<String>()
        val deletedLfnParts = mutableListOf<String>() // LFN fragments separate from live entries

        for (cluster in chain) {
            val data = readCluster(cluster)
            var offset = 0
            while (offset + 32 <= data.size) {
                val entryByte = data[offset].toInt() and 0xFF

                // End of directory
                if (entryByte == 0x00) return entries

                val attr = data[offset + 0x0B].toInt() and 0xFF
                val isDeleted = entryByte == 0xE5

                // Check if LFN entry
                if (attr == 0x0F) {
                    val lfnPart = decodeLfnPart(data, offset)
                    if (isDeleted) {
                        deletedLfnParts.add(0, lfnPart)
                        lfnParts.clear() // discard any live LFN fragments
                    } else {
                        lfnParts.add(0, lfnPart)
                        deletedLfnParts.clear()
                    }
                    offset += 32
                    continue
                }

                // Skip volume label entries
                if (attr and 0x08 != 0) {
                    lfnParts.clear()
                    deletedLfnParts.clear()
                    offset += 32
                    continue
                }

                val isDirectory = attr and 0x10 != 0
                val shortName = decodeShortName(data, offset, isDeleted)

                // Build full name
                val fullName = if (isDeleted) {
                    if (deletedLfnParts.isNotEmpty()) {
                        deletedLfnParts.joinToString("")
                    } else {
                        // The short name already has '_' in place of the 0xE5 marker
                        shortName
                    }
                } else {
                    if (lfnParts.isNotEmpty()) {
                        lfnParts.joinToString("")
                    } else {
                        shortName
                    }
                }
                lfnParts.clear()
                deletedLfnParts.clear()

                // Skip . and .. entries
                if (fullName == "." || fullName == ".." || fullName.isEmpty()) {
                    offset += 32
                    continue
                }

                val entryBuf = ByteBuffer.wrap(data, offset, 32).slice().order(ByteOrder.LITTLE_ENDIAN)
                val clusterHi = entryBuf.getShort(0x14).toLong() and 0xFFFF
                val clusterLo = entryBuf.getShort(0x1A).toLong() and 0xFFFF
                val firstCluster = (clusterHi shl 16) or clusterLo
                val size = entryBuf.getInt(0x1C).toLong() and 0xFFFFFFFFL

                if (!isDeleted || includeDeleted) {
                    val fullPath = if (parentPath.isEmpty()) fullName else "$parentPath/$fullName"
                    entries.add(
                        VolumeEntry(
                            path = fullPath,
                            name = fullName,
                            isDirectory = isDirectory,
                            sizeBytes = if (isDirectory) 0L else size,
                            isDeleted = isDeleted,
                            startClusterOrRecord = firstCluster,
                            id = firstCluster,
                        ),
                    )
                }

                offset += 32
            }
        }
        return entries
    }

    private fun followClusterChain(startCluster: Long, maxClusters: Int): List<Long> {
        val chain = mutableListOf<Long>()
        // Visited set guards against cyclic chains.
        val visited = HashSet<Long>()
        var current = startCluster

        while (current in 2..maxCluster && chain.size < maxClusters) {
            if (!visited.add(current)) break  // cycle detected
            chain.add(current)
            current = readFatEntry(current)
            // FAT32 end-of-chain: 0x0FFFFFF8..0x0FFFFFFF
            // Free cluster: 0x00000000
            if (current >= 0x0FFFFFF8 || current < 2) break
        }
        return chain
    }

    private fun readFatEntry(cluster: Long): Long {
        val fatOffset = fatStartLba * bytesPerSector + cluster * 4
        val bytes = ReadOnlyVolumeOpener.readBytes(device, fatOffset, 4)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0x0FFFFFFFL
    }

    private fun readCluster(cluster: Long): ByteArray {
        val sector = dataStartLba + (cluster - 2) * sectorsPerCluster
        return ReadOnlyVolumeOpener.readBytes(device, sector * bytesPerSector, clusterSize)
    }

    private fun decodeShortName(data: ByteArray, offset: Int, isDeleted: Boolean): String {
        val nameBytes = data.copyOfRange(offset, offset + 8)
        if (isDeleted) nameBytes[0] = '_'.code.toByte()
        val name = String(nameBytes, Charsets.US_ASCII).trimEnd(' ')
        val extBytes = data.copyOfRange(offset + 8, offset + 11)
        val ext = String(extBytes, Charsets.US_ASCII).trimEnd(' ')
        return if (ext.isEmpty()) name else "$name.$ext"
    }

    private fun decodeLfnPart(data: ByteArray, offset: Int): String {
        val chars = mutableListOf<Char>()
        val offsets = intArrayOf(1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30)
        // Up to 13 UTF-16LE characters per LFN entry
        for (i in 0 until 13) {
            val pos = offset + offsets[i]
            val lo = data[pos].toInt() and 0xFF
            val hi = data[pos + 1].toInt() and 0xFF
            val code = lo or (hi shl 8)
            if (code == 0x0000 || code == 0xFFFF) break
            chars.add(code.toChar())
        }
        return String(chars.toCharArray())
    }
}
