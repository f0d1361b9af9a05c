/*
 * Reads a partition's first sector and picks FAT32 or exFAT by comparing fixed 8-byte text fields.
 * It then passes that sector to a per-format check, which reads further sectors and collects
 * HealthFinding entries into a FileSystemHealthReport. clearDirtyFlag follows the same detection
 * path but writes: for FAT32 it sets the clean bit in FAT entry 1, and for exFAT it clears the
 * dirty bit in the main and backup boot sectors. All device access goes through readSector and
 * writeSector, which seek to lba times blockSize before each transfer, so no call relies on the
 * device's previous position. The cancellation token is only polled inside the multi-sector loops.
 */
package io.github.veldevel.check

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.SeekableBlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Inspects FAT32 or exFAT metadata on a block device and can clear the
 * volume dirty flag.
 */
class FileSystemHealthChecker(private val blockDevice: SeekableBlockDevice) {

    /**
     * Returns a report for any input. An unrecognized sector yields an Unknown report with a
     * single Error finding instead of an exception. The exFAT test runs first, so a sector
     * carrying both texts is treated as exFAT.
     */
    fun checkPartition(
        partitionStartLba: Long,
        cancellationToken: CancellationToken = CancellationToken.None,
    ): FileSystemHealthReport {
        val boot = readSector(partitionStartLba)
        // Bytes 3..10 hold the exFAT name field and bytes 82..89 hold the FAT32 type field; both
        // comparisons need the exact space padding to eight characters.
        val oemExfat = String(boot.copyOfRange(3, 11), Charsets.US_ASCII)
        val fsFat32 = String(boot.copyOfRange(82, 90), Charsets.US_ASCII)
        return when {
            oemExfat == "EXFAT   " -> checkExFat(partitionStartLba, boot, cancellationToken)
            fsFat32 == "FAT32   " -> checkFat32(partitionStartLba, boot, cancellationToken)
            else -> FileSystemHealthReport(
                partitionStartLba = partitionStartLba,
                fileSystem = "Unknown",
                volumeLabel = null,
                dirtyFlagSet = false,
                findings = listOf(
                    HealthFinding(
                        severity = CheckSeverity.Error,
                        message = "Unrecognized boot sector signature at LBA $partitionStartLba (expected FAT32 or exFAT).",
                    ),
                ),
            )
        }
    }

    /** Clears the dirty bit when safe; returns true if a repair was written. */
    fun clearDirtyFlag(partitionStartLba: Long): Boolean {
        // This method tests FAT32 before exFAT, the opposite order from checkPartition, and
        // returns false without writing when neither text matches.
        val boot = readSector(partitionStartLba)
        val fsName = String(boot.copyOfRange(82, 90), Charsets.US_ASCII)
        val oemExfat = String(boot.copyOfRange(3, 11), Charsets.US_ASCII)
        return when {
            fsName == "FAT32   " -> clearFat32DirtyFlag(partitionStartLba, boot)
            oemExfat == "EXFAT   " -> clearExFatDirtyFlag(partitionStartLba, boot)
            else -> false
        }
    }

    /**
     * Decodes the FAT32 parameter block from little-endian offsets, masking each value to
     * unsigned, then adds one finding per test. Later tests still run after an earlier Error.
     */
    private fun checkFat32(
        startLba: Long,
        boot: ByteArray,
        cancellationToken: CancellationToken,
    ): FileSystemHealthReport {
        val findings = mutableListOf<HealthFinding>()
        val bs = ByteBuffer.wrap(boot).order(ByteOrder.LITTLE_ENDIAN)
        // Masking with 0xFFFF turns the signed short into its unsigned value, so a stored 0x8000
        // reads as 32768 and not -32768.
        val bytesPerSector = bs.getShort(11).toInt() and 0xFFFF
        val sectorsPerCluster = boot[13].toInt() and 0xFF
        val reservedSectors = bs.getShort(14).toInt() and 0xFFFF
        val fatCount = boot[16].toInt() and 0xFF
        val totalSectors32 = bs.getInt(32).toLong() and 0xFFFFFFFFL
        val spf32 = bs.getInt(36).toLong() and 0xFFFFFFFFL
        val rootCluster = bs.getInt(44).toLong() and 0xFFFFFFFFL
        val fsInfoSector = bs.getShort(48).toInt() and 0xFFFF
        val backupBootSector = bs.getShort(50).toInt() and 0xFFFF
        val label = String(boot.copyOfRange(71, 82), Charsets.US_ASCII).trim()
        // Stays false when the FAT header read is skipped (reservedSectors or spf32 is zero), so
        // the report then shows the volume as clean.
        var dirty = false
        var fatMismatchCount = 0

        if ((boot[510].toInt() and 0xFF) != 0x55 || (boot[511].toInt() and 0xFF) != 0xAA) {
            findings += HealthFinding(CheckSeverity.Error, "Missing 0x55AA boot signature.")
        }
        if (bytesPerSector != blockDevice.blockSize) {
            findings += HealthFinding(
                CheckSeverity.Error,
                "BPB bytesPerSector ($bytesPerSector) does not match block size (${blockDevice.blockSize}).",
            )
        }
        // Power-of-two test: n and (n - 1) is zero only for powers of two, so 8 and 7 = 0 passes
        // while 6 and 5 = 4 fails. Zero is rejected separately because 0 and -1 is also zero.
        if (sectorsPerCluster == 0 || sectorsPerCluster and (sectorsPerCluster - 1) != 0) {
            findings += HealthFinding(
                CheckSeverity.Error,
                "Invalid sectorsPerCluster: $sectorsPerCluster.",
            )
        }
        if (fatCount < 1 || spf32 == 0L || totalSectors32 == 0L) {
            findings += HealthFinding(
                CheckSeverity.Error,
                "Invalid FAT32 geometry: fatCount=$fatCount spf=$spf32 totalSectors=$totalSectors32.",
            )
        }

        // Backup boot sector must match the primary when configured.
        if (backupBootSector in 1 until reservedSectors) {
            // The backup offset counts from the partition start; for example, backupBootSector 6
            // at startLba 2048 reads LBA 2054.
            val backupLba = startLba + backupBootSector
            val backup = readSector(backupLba)
            if (!boot.contentEquals(backup)) {
                findings += HealthFinding(
                    CheckSeverity.Warning,
                    "Backup boot sector (LBA $backupLba) differs from primary boot sector.",
                )
            } else {
                findings += HealthFinding(CheckSeverity.Ok, "Primary and backup boot sectors match.")
            }
        }

        // FSInfo signatures.
        if (fsInfoSector in 1 until reservedSectors) {
            val fsInfo = readSector(startLba + fsInfoSector)
            val fsBs = ByteBuffer.wrap(fsInfo).order(ByteOrder.LITTLE_ENDIAN)
            // FSInfo's lead, structure and trailing signatures sit at offsets 0, 484 and 508, and
            // all three must equal the constants below for an Ok finding.
            val lead = fsBs.getInt(0)
            val struc = fsBs.getInt(484)
            val trail = fsBs.getInt(508)
            // 0xAA550000 is above Int.MAX_VALUE, so it is a Long literal, and toInt() wraps it to
            // the same 32-bit pattern that getInt returns.
            if (lead == 0x41615252 && struc == 0x61417272 && trail == 0xAA550000.toInt()) {
                findings += HealthFinding(CheckSeverity.Ok, "FSInfo signatures valid.")
            } else {
                findings += HealthFinding(CheckSeverity.Warning, "FSInfo sector signatures are invalid.")
            }
        }

        // The first FAT starts right after the reserved sectors; FAT entry 1 is the 32-bit value
        // at bytes 4..7 of its first sector.
        val fatHeaderLba = startLba + reservedSectors
        if (reservedSectors > 0 && spf32 > 0) {
            val fat1Header = ByteBuffer.wrap(readSector(fatHeaderLba)).order(ByteOrder.LITTLE_ENDIAN)
            val fatStatus = fat1Header.getInt(4)
            // A set CLEAN_SHUTDOWN_BIT marks a clean shutdown, so a cleared bit means dirty. Infix
            // and binds tighter than ==, so this reads as (fatStatus and CLEAN_SHUTDOWN_BIT) == 0.
            dirty = fatStatus and CLEAN_SHUTDOWN_BIT == 0
            if (dirty) {
                findings += HealthFinding(CheckSeverity.Warning, "Volume dirty flag is set (volume was not safely unmounted).")
            } else {
                findings += HealthFinding(CheckSeverity.Ok, "Volume clean-shutdown bit is set.")
            }

            // Mirror check: FAT1 and FAT2 must agree.
            if (fatCount >= 2) {
                // Only the first 64 sectors of each copy are compared: spf32 = 1000 checks 64
                // pairs, while spf32 = 10 checks all 10. FAT2 starts spf32 sectors after FAT1.
                val sectorsToCheck = minOf(spf32, 64L)
                for (i in 0 until sectorsToCheck) {
                    // Polled once per sector pair, so a long comparison can be interrupted between
                    // reads.
                    cancellationToken.throwIfCancelled()
                    val s1 = readSector(fatHeaderLba + i)
                    val s2 = readSector(fatHeaderLba + spf32 + i)
                    if (!s1.contentEquals(s2)) {
                        fatMismatchCount++
                    }
                }
                if (fatMismatchCount > 0) {
                    findings += HealthFinding(
                        CheckSeverity.Error,
                        "FAT1 and FAT2 mismatch across $fatMismatchCount of $sectorsToCheck checked sectors.",
                    )
                } else {
                    findings += HealthFinding(CheckSeverity.Ok, "FAT1 and FAT2 mirror consistent ($sectorsToCheck sectors checked).")
                }
            }
        }

        // Cluster numbers 0 and 1 are reserved in FAT numbering, so a root cluster below 2 cannot
        // point at data.
        if (rootCluster < 2) {
            findings += HealthFinding(CheckSeverity.Error, "Invalid root cluster: $rootCluster.")
        }

        return FileSystemHealthReport(
            partitionStartLba = startLba,
            fileSystem = "FAT32",
            volumeLabel = label.ifEmpty { null },
            dirtyFlagSet = dirty,
            findings = findings,
        )
    }

    /**
     * Reads sectors 0..12: sector 0 for the fields, 0..10 for the computed checksum, 11 for the
     * stored checksum and 12 as the backup boot sector. The dirty state comes straight from
     * VolumeFlags, not from a FAT entry as in FAT32.
     */
    private fun checkExFat(
        startLba: Long,
        boot: ByteArray,
        cancellationToken: CancellationToken,
    ): FileSystemHealthReport {
        val findings = mutableListOf<HealthFinding>()
        val bs = ByteBuffer.wrap(boot).order(ByteOrder.LITTLE_ENDIAN)
        // VolumeFlags is at offset 106, and bit 1 (0x0002) is the dirty bit; for example, flags
        // 0x0003 mean dirty and 0x0001 mean clean.
        val volumeFlags = bs.getShort(106).toInt()
        val dirty = volumeFlags and 0x0002 != 0
        val bytesPerSectorShift = boot[108].toInt() and 0xFF
        val sectorsPerClusterShift = boot[109].toInt() and 0xFF
        val rootCluster = bs.getInt(96).toLong() and 0xFFFFFFFFL

        if ((boot[510].toInt() and 0xFF) != 0x55 || (boot[511].toInt() and 0xFF) != 0xAA) {
            findings += HealthFinding(CheckSeverity.Error, "Missing 0x55AA exFAT boot signature.")
        }
        // The sector size is stored as a power-of-two shift, so shift 9 gives 512 and shift 12
        // gives 4096. The range test also rejects large shifts, where the JVM's masked shift would
        // produce a misleading size.
        val impliedBlockSize = 1 shl bytesPerSectorShift
        if (impliedBlockSize != blockDevice.blockSize || bytesPerSectorShift !in 9..12) {
            findings += HealthFinding(
                CheckSeverity.Error,
                "exFAT sector shift ($bytesPerSectorShift) disagrees with block size (${blockDevice.blockSize}).",
            )
        }
        // The sum is the log2 of bytes per cluster, so a sum above 25 means clusters larger than
        // 32 MiB (2^25 bytes).
        if (bytesPerSectorShift + sectorsPerClusterShift > 25) {
            findings += HealthFinding(
                CheckSeverity.Error,
                "Invalid exFAT cluster shift: $sectorsPerClusterShift.",
            )
        }
        if (rootCluster < 2) {
            findings += HealthFinding(
                CheckSeverity.Error,
                "Invalid exFAT root directory cluster: $rootCluster.",
            )
        }

        // Boot-region checksum over main boot sectors 0..10.
        val checksumRegion = ByteArray(blockDevice.blockSize * 11)
        // Copies sectors 0..10 back to back, with sector n placed at n * blockSize, so
        // exFatBootChecksum sees one contiguous region.
        for (sector in 0 until 11) {
            cancellationToken.throwIfCancelled()
            readSector(startLba + sector).copyInto(
                checksumRegion,
                destinationOffset = sector * blockDevice.blockSize,
            )
        }
        val expectedChecksum = exFatBootChecksum(checksumRegion)
        val storedChecksumSector = readSector(startLba + 11)
        val storedChecksumBs = ByteBuffer.wrap(storedChecksumSector).order(ByteOrder.LITTLE_ENDIAN)
        // The stored checksum is read from the first four bytes of sector 11 only.
        val storedChecksum = storedChecksumBs.getInt(0)
        // Both values are compared as raw Ints; toUInt in the message prints them as unsigned hex.
        if (storedChecksum != expectedChecksum) {
            findings += HealthFinding(
                CheckSeverity.Error,
                "exFAT boot region checksum mismatch: " +
                    "expected=0x${expectedChecksum.toUInt().toString(16)} " +
                    "stored=0x${storedChecksum.toUInt().toString(16)}.",
            )
        } else {
            findings += HealthFinding(CheckSeverity.Ok, "exFAT boot checksum valid.")
        }

        // Sector 12 is compared byte for byte with the main boot sector, VolumeFlags included, so
        // a dirty flag set only in the main copy also shows up as a difference.
        val backupBoot = readSector(startLba + 12)
        if (!boot.contentEquals(backupBoot)) {
            findings += HealthFinding(CheckSeverity.Warning, "exFAT backup boot sector differs from main boot sector.")
        } else {
            findings += HealthFinding(CheckSeverity.Ok, "exFAT primary and backup boot sectors match.")
        }

        if (dirty) {
            findings += HealthFinding(CheckSeverity.Warning, "exFAT volume dirty flag is set (not safely removed).")
        } else {
            findings += HealthFinding(CheckSeverity.Ok, "exFAT volume dirty flag is clear.")
        }

        return FileSystemHealthReport(
            partitionStartLba = startLba,
            fileSystem = "exFAT",
            volumeLabel = null,
            dirtyFlagSet = dirty,
            findings = findings,
        )
    }

    /**
     * Returns false without writing when the FAT geometry is zero or the clean bit is already set.
     * Otherwise it sets the bit in FAT1's entry 1, repeats this in FAT2 when there are at least
     * two FATs, and flushes. FATs beyond the second are not touched.
     */
    private fun clearFat32DirtyFlag(startLba: Long, boot: ByteArray): Boolean {
        val bs = ByteBuffer.wrap(boot).order(ByteOrder.LITTLE_ENDIAN)
        val reservedSectors = bs.getShort(14).toInt() and 0xFFFF
        val fatCount = boot[16].toInt() and 0xFF
        val spf32 = bs.getInt(36).toLong() and 0xFFFFFFFFL
        if (reservedSectors <= 0 || spf32 <= 0) return false
        val fatHeaderLba = startLba + reservedSectors
        val fatSector = readSector(fatHeaderLba)
        val fatBs = ByteBuffer.wrap(fatSector).order(ByteOrder.LITTLE_ENDIAN)
        val status = fatBs.getInt(4)
        if (status and CLEAN_SHUTDOWN_BIT != 0) {
            return false // already clean
        }
        // Only the clean bit is added; the other bits of entry 1 keep their stored values.
        fatBs.putInt(4, status or CLEAN_SHUTDOWN_BIT)
        writeSector(fatHeaderLba, fatSector)
        if (fatCount >= 2) {
            // FAT2 is read fresh and its own entry 1 is ORed, not copied from FAT1, so any bits
            // that differ there are kept.
            val fat2Header = readSector(fatHeaderLba + spf32)
            val fat2Bs = ByteBuffer.wrap(fat2Header).order(ByteOrder.LITTLE_ENDIAN)
            fat2Bs.putInt(4, fat2Bs.getInt(4) or CLEAN_SHUTDOWN_BIT)
            writeSector(fatHeaderLba + spf32, fat2Header)
        }
        blockDevice.flush()
        return true
    }

    /**
     * The stored checksum needs no update, because exFatBootChecksum skips offsets 106 and 107,
     * which hold VolumeFlags.
     */
    private fun clearExFatDirtyFlag(startLba: Long, boot: ByteArray): Boolean {
        val bs = ByteBuffer.wrap(boot).order(ByteOrder.LITTLE_ENDIAN)
        val flags = bs.getShort(106).toInt()
        if (flags and 0x0002 == 0) return false
        // Works on a copy, so the caller's boot array keeps its original contents.
        val repaired = boot.copyOf()
        // Masking with 0xFFFD clears only bit 1, so 0x0003 becomes 0x0001.
        ByteBuffer.wrap(repaired).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(106, (flags and 0xFFFD).toShort())
        writeSector(startLba, repaired)
        writeSector(startLba + 12, repaired) // backup boot sector mirrors the corrected flags
        // Flushes once, after both the main and backup writes.
        blockDevice.flush()
        return true
    }

    /** exFAT boot checksum: ROR(1) over boot sectors, skipping the volatile fields. */
    private fun exFatBootChecksum(region: ByteArray): Int {
        // Each step rotates the running value right by one bit and adds the next unsigned byte;
        // for example, hash 1 with byte 0x10 becomes 0x80000010. Int overflow wraps silently.
        var hash = 0
        for (offset in region.indices) {
            // The skipped offsets index the whole region, so only bytes 106, 107 and 112 of sector
            // 0 are excluded.
            if (offset == 106 || offset == 107 || offset == 112) continue
            hash = Integer.rotateRight(hash, 1) + (region[offset].toInt() and 0xFF)
        }
        return hash
    }

    /**
     * Returns a new buffer of blockSize bytes. The byte offset is computed as a Long, so it stays
     * exact for large LBAs.
     */
    private fun readSector(lba: Long): ByteArray {
        val buffer = ByteArray(blockDevice.blockSize)
        blockDevice.seek(lba * blockDevice.blockSize)
        blockDevice.read(buffer, 0, buffer.size)
        return buffer
    }

    /**
     * Writes the whole array at the sector's byte offset; every caller here passes an array of
     * blockSize bytes obtained from readSector.
     */
    private fun writeSector(lba: Long, bytes: ByteArray) {
        blockDevice.seek(lba * blockDevice.blockSize)
        blockDevice.write(bytes, 0, bytes.size)
    }

    private companion object {
        /**
         * Bit 27 of FAT entry 1; when set, the volume was cleanly unmounted.
         */
        const val CLEAN_SHUTDOWN_BIT = 0x08000000
    }
}
