/*
 * Lists the partitions of a block device and opens one of them read-only. It tries a GPT header
 * first, then the four MBR slots, and finally treats the whole device as one unpartitioned volume.
 * Each candidate is labelled by sniffVolume, which matches fixed ASCII fields in the partition's
 * first sector. open uses the same sniff to pick the matching volume class. Device reads in this
 * object go through readSector and readBytes, which seek to block-aligned byte offsets and read
 * whole blocks.
 */
package io.github.veldevel.fs

import io.github.veldevel.core.SeekableBlockDevice
import io.github.veldevel.partition.UefiGptCodec
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Discovers partition layouts and opens matching read-only volumes. */
object ReadOnlyVolumeOpener {
    fun discoverPartitions(device: SeekableBlockDevice): List<PartitionDescriptor> {
        val blockSize = device.blockSize
        // Integer division drops any trailing partial block, so a device smaller than one block
        // gives 0 and an empty list.
        val totalBlocks = device.sizeBytes / blockSize
        if (totalBlocks <= 0L) {
            return emptyList()
        }

        val mbrSector = readSector(device, 0L)
        // The 0x55 0xAA boot signature is read up front but used only if the GPT path returns
        // nothing.
        val hasMbrSignature =
            (mbrSector[510].toInt() and 0xFF) == 0x55 && (mbrSector[511].toInt() and 0xFF) == 0xAA

        // GPT is only tried with 512-byte blocks and more than 34 blocks, which leaves room for
        // the protective MBR, the header at LBA 1 and a standard-size entry array.
        if (totalBlocks > 34L && blockSize == 512) {
            val gptSector = readSector(device, 1L)
            val signature = String(gptSector.copyOfRange(0, 8), Charsets.US_ASCII)
            if (signature == "EFI PART") {
                val entriesLba = UefiGptCodec.entriesLba(gptSector)
                val entryCount = UefiGptCodec.numberOfPartitionEntries(gptSector)
                val entrySize = UefiGptCodec.sizeOfPartitionEntry(gptSector)
                val tableBytes = entryCount.toLong() * entrySize.toLong()
                // These checks keep the table inside the device. They also keep it below
                // Int.MAX_VALUE minus one block, so readBytes can round the read up to whole
                // blocks without overflowing Int.
                if (entryCount > 0 && entrySize >= 128 && entriesLba > 0L &&
                    entriesLba < totalBlocks &&
                    tableBytes <= (Int.MAX_VALUE - blockSize).toLong() &&
                    tableBytes <= device.sizeBytes - entriesLba * blockSize
                ) {
                    val bytes = readBytes(device, entriesLba * blockSize, tableBytes.toInt())
                    val partitions = ArrayList<PartitionDescriptor>()
                    for (index in 0 until entryCount) {
                        val offset = index * entrySize
                        if (offset + 128 > bytes.size) {
                            break
                        }
                        // An all-zero partition type GUID marks an unused entry.
                        var typeNonZero = false
                        for (i in 0 until 16) {
                            if (bytes[offset + i] != 0.toByte()) {
                                typeNonZero = true
                                break
                            }
                        }
                        if (!typeNonZero) {
                            continue
                        }
                        // Each entry holds its first and last LBA as little-endian 64-bit values
                        // at offsets 32 and 40, and the range is inclusive.
                        val firstLba = UefiGptCodec.getLe64(bytes, offset + 32)
                        val lastLba = UefiGptCodec.getLe64(bytes, offset + 40)
                        // Entries that start at LBA 0, run backwards or end past the last block
                        // are skipped.
                        if (firstLba <= 0 || lastLba < firstLba || lastLba >= totalBlocks) {
                            continue
                        }
                        val sniffed = sniffVolume(device, firstLba)
                        // The index counts only accepted entries, so if table slots 0 and 3 are
                        // valid they get indices 1 and 2.
                        partitions.add(
                            PartitionDescriptor(
                                index = partitions.size + 1,
                                partitionTable = "GPT",
                                startLba = firstLba,
                                sectorCount = lastLba - firstLba + 1,
                                fileSystemHint = sniffed.first,
                                label = sniffed.second,
                            ),
                        )
                    }
                    // An empty GPT result does not return here. Control falls through to MBR
                    // parsing.
                    if (partitions.isNotEmpty()) {
                        return partitions
                    }
                }
            }
        }

        if (hasMbrSignature) {
            val bb = ByteBuffer.wrap(mbrSector).order(ByteOrder.LITTLE_ENDIAN)
            val partitions = ArrayList<PartitionDescriptor>()
            for (slot in 0 until 4) {
                // The four 16-byte slots start at byte 446. The type is at +4, the start LBA at +8
                // and the count at +12. The masks read the two 32-bit values as unsigned.
                val base = 446 + slot * 16
                val partitionType = mbrSector[base + 4].toInt() and 0xFF
                val startLba = bb.getInt(base + 8).toLong() and 0xFFFFFFFFL
                val sectorCount = bb.getInt(base + 12).toLong() and 0xFFFFFFFFL
                // Type 0 marks an empty slot. Type 0xEE is the GPT protective entry, which is
                // skipped so it never appears as a partition.
                if (partitionType == 0 || partitionType == 0xEE || startLba == 0L || sectorCount == 0L) {
                    continue
                }
                // Both values are at most 2^32-1, so their Long sum cannot overflow. For example,
                // start 2048 plus count 1000000 on a 500000-block device is skipped.
                if (startLba + sectorCount > totalBlocks) {
                    continue
                }
                val sniffed = sniffVolume(device, startLba)
                partitions.add(
                    PartitionDescriptor(
                        index = partitions.size + 1,
                        partitionTable = "MBR",
                        startLba = startLba,
                        sectorCount = sectorCount,
                        fileSystemHint = sniffed.first,
                        label = sniffed.second,
                    ),
                )
            }
            if (partitions.isNotEmpty()) {
                return partitions
            }
        }

        // With no usable table, a volume recognised at block 0 is reported as a single partition
        // covering the whole device.
        val sniffed = sniffVolume(device, 0L)
        if (sniffed.first != "Unknown") {
            return listOf(
                PartitionDescriptor(
                    index = 1,
                    partitionTable = "Superfloppy",
                    startLba = 0L,
                    sectorCount = totalBlocks,
                    fileSystemHint = sniffed.first,
                    label = sniffed.second,
                ),
            )
        }
        return emptyList()
    }

    /**
     * Only FAT32, exFAT and NTFS map to a reader. FAT16 and Unknown both throw.
     */
    fun open(device: SeekableBlockDevice, partitionStartLba: Long): ReadOnlyVolume {
        val sniffed = sniffVolume(device, partitionStartLba)
        return when (sniffed.first) {
            "FAT32" -> Fat32ReadOnlyVolume(device, partitionStartLba)
            "exFAT" -> ExFatReadOnlyVolume(device, partitionStartLba)
            "NTFS" -> NtfsReadOnlyVolume(device, partitionStartLba)
            else -> throw IOException("Unsupported read-only filesystem '${sniffed.first}' at LBA $partitionStartLba.")
        }
    }

    internal fun sniffVolume(device: SeekableBlockDevice, startLba: Long): Pair<String, String?> {
        val boot = readSector(device, startLba)
        // The name at bytes 3..10 identifies exFAT and NTFS. FAT32 keeps its type at 82..89 and
        // its label at 71..81, while FAT12/16 use 54..61 and 43..53. FAT12 is reported as "FAT16",
        // and blank labels become null. Blocks shorter than 90 bytes make copyOfRange throw.
        val fsType = String(boot.copyOfRange(3, 11), Charsets.US_ASCII)
        val fs32 = String(boot.copyOfRange(82, 90), Charsets.US_ASCII)
        val fs16 = String(boot.copyOfRange(54, 62), Charsets.US_ASCII)
        return when {
            fsType == "EXFAT   " -> "exFAT" to null
            fsType == "NTFS    " -> "NTFS" to null
            fs32 == "FAT32   " -> {
                val label = String(boot.copyOfRange(71, 82), Charsets.US_ASCII).trim().ifEmpty { null }
                "FAT32" to label
            }
            fs16.startsWith("FAT16") || fs16.startsWith("FAT12") -> {
                val label = String(boot.copyOfRange(43, 54), Charsets.US_ASCII).trim().ifEmpty { null }
                "FAT16" to label
            }
            else -> "Unknown" to null
        }
    }

    /**
     * Reads exactly one block at the byte offset lba * blockSize.
     */
    internal fun readSector(device: SeekableBlockDevice, lba: Long): ByteArray {
        val block = ByteArray(device.blockSize)
        device.seek(lba * device.blockSize)
        device.read(block, 0, block.size)
        return block
    }

    /**
     * Covers the request with whole blocks and then trims the result. With a block size of 512,
     * offset 1000 and length 100, the aligned offset is 512 and startDelta is 488. That gives 1024
     * bytes read, and bytes 488 until 588 are returned.
     */
    internal fun readBytes(device: SeekableBlockDevice, byteOffset: Long, length: Int): ByteArray {
        val blockSize = device.blockSize.toLong()
        val alignedOffset = (byteOffset / blockSize) * blockSize
        val startDelta = (byteOffset - alignedOffset).toInt()
        val requestedEnd = startDelta + length
        val alignedLength = ((requestedEnd + blockSize - 1) / blockSize * blockSize).toInt()
        val buffer = ByteArray(alignedLength)
        device.seek(alignedOffset)
        device.read(buffer, 0, buffer.size)
        return buffer.copyOfRange(startDelta, startDelta + length)
    }
}
