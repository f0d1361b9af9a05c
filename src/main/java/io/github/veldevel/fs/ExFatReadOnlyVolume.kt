/*
 * Reads an exFAT volume without writing to it. The init block parses the boot sector once to get
 * the sector, cluster and region geometry. Directory listing, the deleted-file scan and
 * volume-label lookup all decode raw directory clusters, and readDirectory turns file entry sets
 * into VolumeEntry values. A cluster list comes either from followFatChain or, when an entry's
 * stream says no FAT chain is used, from a run of consecutive clusters; that choice is carried as
 * contiguousBytes in InternalEntry or as FLAG_NO_FAT_CHAIN in the entry id.
 */
package io.github.veldevel.fs

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.SeekableBlockDevice
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class ExFatReadOnlyVolume(
    private val device: SeekableBlockDevice,
    override val partitionStartLba: Long
) : ReadOnlyVolume {
    override val fileSystem: String = "exFAT"
    private val bytesPerSector: Int
    private val sectorsPerCluster: Int
    /**
     * Bytes per cluster, for example shifts 9 and 3 give 512 * 8 = 4096.
     */
    private val clusterSize: Int
    /**
     * Both offsets are sector counts relative to the partition start, so callers add
     * partitionStartLba before multiplying by bytesPerSector.
     */
    private val fatOffset: Long
    private val clusterHeapOffset: Long
    /**
     * Valid cluster numbers run from 2 until clusterCount + 2, because numbering starts at 2.
     */
    private val clusterCount: Long
    private val rootCluster: Long
    override val volumeLabel: String?

    init {
        val boot = ReadOnlyVolumeOpener.readSector(device, partitionStartLba)
        // The name field must match exactly, including its three trailing spaces.
        val oem = String(boot.copyOfRange(3, 11), Charsets.US_ASCII)
        if (oem != "EXFAT   ") throw IOException("Not an exFAT boot sector at LBA $partitionStartLba.")
        val view = ByteBuffer.wrap(boot).order(ByteOrder.LITTLE_ENDIAN)
        val bytesPerSectorShift = boot[108].toInt() and 0xff
        val sectorsPerClusterShift = boot[109].toInt() and 0xff
        // exFAT allows 512..4096 byte sectors and clusters of at most 32 MiB
        if (bytesPerSectorShift !in 9..12 || sectorsPerClusterShift > 25 - bytesPerSectorShift) {
            throw IOException("Invalid exFAT sector or cluster size at LBA $partitionStartLba.")
        }
        bytesPerSector = 1 shl bytesPerSectorShift
        sectorsPerCluster = 1 shl sectorsPerClusterShift
        clusterSize = bytesPerSector * sectorsPerCluster
        // Read as unsigned so values at or above 2^31 do not become negative.
        fatOffset = view.getInt(80).toUInt().toLong()
        clusterHeapOffset = view.getInt(88).toUInt().toLong()
        clusterCount = view.getInt(92).toUInt().toLong()
        rootCluster = view.getInt(96).toUInt().toLong()
        // Must run last because it reads clusters through the geometry fields set above.
        volumeLabel = readVolumeLabel()
    }

    override fun listDirectory(path: String): List<VolumeEntry> {
        // Starts at the root with contiguousBytes 0, which means the next directory is read
        // through the FAT.
        var cluster = rootCluster
        var contiguousBytes = 0L
        path.trim().trim('/', '\\').split('/', '\\').filter { it.isNotEmpty() }.forEach { part ->
            val next = readDirectory(cluster, contiguousBytes, "", false).firstOrNull {
                it.entry.isDirectory && it.entry.name.equals(part, ignoreCase = true)
            } ?: throw IOException("Directory not found: $path")
            cluster = next.entry.startClusterOrRecord
            contiguousBytes = next.contiguousBytes
        }
        // Sorted with directories first, then by lowercased name.
        return readDirectory(cluster, contiguousBytes, path.trim().trim('/', '\\'), false).map { it.entry }
            .sortedWith(compareByDescending<VolumeEntry> { it.isDirectory }.thenBy { it.name.lowercase() })
    }

    /**
     * Breadth-first walk from the root that stops once maxEntries deleted files are found.
     */
    override fun listDeletedFiles(maxEntries: Int, cancellationToken: CancellationToken): List<VolumeEntry> {
        val result = mutableListOf<VolumeEntry>()
        val queue = ArrayDeque<Triple<Long, Long, String>>()
        val visited = HashSet<Long>()
        queue += Triple(rootCluster, 0L, "")
        while (queue.isNotEmpty() && result.size < maxEntries) {
            cancellationToken.throwIfCancelled()
            val (cluster, contiguousBytes, path) = queue.removeFirst()
            // Skips a cluster already listed, so two entries pointing at one directory cannot
            // cause a loop.
            if (!visited.add(cluster)) continue
            for (item in readDirectory(cluster, contiguousBytes, path, includeDeleted = true)) {
                val entry = item.entry
                // Deleted directories are reported neither as results nor walked into, and files
                // with no size or a start cluster below 2 are left out.
                if (entry.isDeleted && !entry.isDirectory && entry.sizeBytes > 0 && entry.startClusterOrRecord >= 2) {
                    result += entry
                    if (result.size >= maxEntries) break
                } else if (!entry.isDeleted && entry.isDirectory && entry.startClusterOrRecord >= 2) {
                    // Passes contiguousBytes on so the child directory is read with the same kind
                    // of cluster list its entry declared.
                    queue += Triple(entry.startClusterOrRecord, item.contiguousBytes, entry.path)
                }
            }
        }
        return result
    }

    override fun readFile(entry: VolumeEntry, output: OutputStream, cancellationToken: CancellationToken) {
        require(!entry.isDirectory) { "Cannot read directory as file: ${entry.path}" }
        if (entry.sizeBytes <= 0) return
        // Deleted files have no usable FAT chain, so their clusters are assumed to be contiguous.
        val contiguous = (entry.id and FLAG_NO_FAT_CHAIN) != 0L || entry.isDeleted
        // Ceiling division, for example 10000 bytes with 4096-byte clusters needs 3 clusters.
        val desiredClusters = ((entry.sizeBytes + clusterSize - 1) / clusterSize).toInt()
        // A contiguous run is clipped to the valid cluster range, so a run that passes the heap
        // end yields fewer clusters and shorter output.
        val chain = if (contiguous) {
            (0 until desiredClusters).map { entry.startClusterOrRecord + it }
                .filter { it in 2 until clusterCount + 2 }
        } else {
            // The chain may be shorter than desiredClusters, and the output then ends early
            // without an error.
            followFatChain(entry.startClusterOrRecord, maxClusters = desiredClusters + 1)
        }
        var remaining = entry.sizeBytes
        for (cluster in chain) {
            cancellationToken.throwIfCancelled()
            if (remaining <= 0) break
            val bytes = readCluster(cluster)
            // Trims the last cluster, for example the third write of a 10000-byte file is 10000 -
            // 8192 = 1808 bytes.
            val n = minOf(remaining, bytes.size.toLong()).toInt()
            output.write(bytes, 0, n)
            remaining -= n
        }
        output.flush()
    }

    private fun readVolumeLabel(): String? {
        // Loads the root directory through its FAT chain only, up to 4096 clusters, joined into
        // one array.
        val bytes = followFatChain(rootCluster, maxClusters = 4096).fold(ByteArray(0)) { data, cluster -> data + readCluster(cluster) }
        var offset = 0
        while (offset + 32 <= bytes.size) {
            val type = bytes[offset].toInt() and 0xff
            // A type byte of 0 marks the end of the directory, so no label exists.
            if (type == 0x00) return null
            // Volume label directory entry
            if (type == 0x83) {
                // Length counts UTF-16 characters of two bytes each, capped at 11.
                val length = (bytes[offset + 1].toInt() and 0xff).coerceIn(0, 11)
                if (length == 0) return null
                return bytes.copyOfRange(offset + 2, offset + 2 + length * 2).toString(Charsets.UTF_16LE)
            }
            offset += 32
        }
        return null
    }

    /**
     * Reads every cluster of a directory into one buffer and decodes each file entry set, made of
     * a file entry, a stream entry and name entries, into an InternalEntry whose path is built
     * under parentPath.
     */
    private fun readDirectory(
        startCluster: Long,
        contiguousBytes: Long,
        parentPath: String,
        includeDeleted: Boolean
    ): List<InternalEntry> {
        // A directory without a FAT chain fills contiguousBytes of consecutive clusters.
        val chain = if (contiguousBytes > 0) {
            (0 until (contiguousBytes + clusterSize - 1) / clusterSize).map { startCluster + it }
        } else {
            followFatChain(startCluster, maxClusters = 4096)
        }
        // The buffer covers whole clusters, so bytes past the directory's real length are also
        // scanned until a type 0 byte.
        val data = ByteArray(chain.size * clusterSize)
        chain.forEachIndexed { index, cluster -> readCluster(cluster).copyInto(data, index * clusterSize) }
        val result = mutableListOf<InternalEntry>()
        var offset = 0
        while (offset + 32 <= data.size) {
            val type = data[offset].toInt() and 0xff
            if (type == 0) break
            // File entries: 0x85 in use, 0x05 deleted (in-use bit cleared)
            val active = type == 0x85
            val deleted = type == 0x05
            // Other entry types, and deleted sets when not requested, are skipped one slot at a
            // time.
            if (!active && !(includeDeleted && deleted)) { offset += 32; continue }
            val secondaryCount = data[offset + 1].toInt() and 0xff
            // A set needs at least a stream entry and one name entry, and all of it must fit
            // inside the buffer.
            if (secondaryCount < 2 || offset + (secondaryCount + 1) * 32 > data.size) { offset += 32; continue }
            val attributes = (data[offset + 4].toInt() and 0xff) or ((data[offset + 5].toInt() and 0xff) shl 8)
            val directory = attributes and 0x10 != 0
            val fileType = data[offset + 32].toInt() and 0xff
            // Deleted sets have the in-use bit (0x80) cleared on every entry, so they expect 0x40
            // and 0x41 instead.
            val expectedFileType = if (active) 0xC0 else 0x40
            val expectedStreamType = if (active) 0xC1 else 0x41
            if (fileType != expectedFileType) { offset += 32; continue }
            val stream = data.copyOfRange(offset + 32, offset + 64)
            val streamView = ByteBuffer.wrap(stream).order(ByteOrder.LITTLE_ENDIAN)
            // Bit 1 of the stream's flags is the no-FAT-chain flag.
            val noChain = stream[1].toInt() and 2 != 0
            val nameLength = stream[3].toInt() and 0xff
            val dataLength = streamView.getLong(24)
            val firstCluster = streamView.getInt(20).toUInt().toLong()
            val nameBuilder = StringBuilder(nameLength)
            for (nameEntry in 2..secondaryCount) {
                val entryOffset = offset + nameEntry * 32
                // Name assembly stops at the first slot whose type is not the expected name type.
                if ((data[entryOffset].toInt() and 0xff) != expectedStreamType) break
                // Each name entry holds 15 UTF-16LE characters in bytes 2 to 31.
                val chunk = data.copyOfRange(entryOffset + 2, entryOffset + 32).toString(Charsets.UTF_16LE)
                nameBuilder.append(chunk)
            }
            // Cuts the name to nameLength characters, dropping the padding in the last name entry.
            val name = nameBuilder.toString().take(nameLength).trimEnd('\u0000')
            if (name.isNotEmpty()) {
                val path = if (parentPath.isEmpty()) name else "$parentPath/$name"
                // The first cluster fits in 32 bits, so the flag at bit 62 never overlaps it.
                val id = firstCluster or if (noChain) FLAG_NO_FAT_CHAIN else 0L
                result += InternalEntry(
                    VolumeEntry(path, name, directory, if (directory) 0L else dataLength.coerceAtLeast(0), deleted, id, firstCluster),
                    if (noChain) dataLength else 0L
                )
            }
            // Moves past the whole set, which is the file entry plus secondaryCount entries.
            offset += (secondaryCount + 1) * 32
        }
        return result
    }

    private fun followFatChain(startCluster: Long, maxClusters: Int): List<Long> {
        val result = mutableListOf<Long>()
        val visited = HashSet<Long>()
        var cluster = startCluster
        // Stops on a cluster outside the heap, on reaching maxClusters, or on a cluster seen
        // before, which ends a looping chain.
        while (cluster in 2 until clusterCount + 2 && result.size < maxClusters && visited.add(cluster)) {
            result += cluster
            val next = readFatEntry(cluster)
            // Values from 0xFFFFFFF8 upward end the chain, and values below 2 are not valid
            // cluster numbers.
            if (next >= 0xFFFFFFF8uL.toLong() || next < 2) break
            cluster = next
        }
        return result
    }

    private fun readFatEntry(cluster: Long): Long {
        // Each FAT entry is 4 bytes, so cluster 5 lies 20 bytes past the start of the FAT.
        val offset = (partitionStartLba + fatOffset) * bytesPerSector + cluster * 4
        val bytes = ReadOnlyVolumeOpener.readBytes(device, offset, 4)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt().toUInt().toLong()
    }

    private fun readCluster(cluster: Long): ByteArray {
        // Cluster 2 is the first cluster of the heap, hence the subtraction.
        val sector = partitionStartLba + clusterHeapOffset + (cluster - 2) * sectorsPerCluster
        return ReadOnlyVolumeOpener.readBytes(device, sector * bytesPerSector, clusterSize)
    }

    /**
     * A contiguousBytes of 0 means the directory's clusters come from the FAT.
     */
    private data class InternalEntry(val entry: VolumeEntry, val contiguousBytes: Long)

    private companion object {
        // Marks entry ids whose clusters are contiguous and not tracked in the FAT
        const val FLAG_NO_FAT_CHAIN = 1L shl 62
    }
}
