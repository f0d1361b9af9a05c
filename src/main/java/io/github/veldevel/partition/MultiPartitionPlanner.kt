/*
 * Lays out several partitions back to back on one device and encodes the resulting MBR or GPT
 * table bytes. create turns a list of MultiPartitionSpec into a MultiPartitionPlan, checking each
 * PartitionPlan and its filesystem geometry along the way. The plan then goes to buildMbrSector or
 * buildGptBundle according to its table type, and each encoder rejects the other type. No state is
 * kept between calls apart from constants.
 */
package io.github.veldevel.partition

import io.github.veldevel.format.ExFatVolumeBuilder
import io.github.veldevel.format.Fat16VolumeBuilder
import io.github.veldevel.format.Fat32VolumeBuilder

object MultiPartitionPlanner {
    /**
     * Partitions start on multiples of this many sectors; the first one begins here, leaving a gap
     * before it for the partition table.
     */
    const val ALIGN_SECTORS = 2048L
    /**
     * Largest sector value a 32-bit MBR field can hold; MBR plans never place sectors beyond it.
     */
    private const val MAX_MBR_SECTORS = 0xFFFF_FFFFL

    // GPT partition type GUID for Linux filesystem data.
    private val TYPE_LINUX_FS = UefiGptCodec.gptGuidBytes("0FC63DAF-8483-4772-8E79-3D69D8477DE4")

    /**
     * Walks the specs in order, placing each partition right after the previous one, and throws
     * IllegalArgumentException on the first spec that does not fit or validate.
     */
    fun create(
        deviceSizeBytes: Long,
        blockSize: Int,
        tableType: PartitionTableType,
        specs: List<MultiPartitionSpec>,
    ): MultiPartitionPlan {
        require(deviceSizeBytes > 0L) { "Target device has unknown size." }
        require(blockSize >= 512 && deviceSizeBytes % blockSize == 0L) { "Device size must be aligned to block size." }
        require(specs.isNotEmpty()) { "At least one partition is required." }
        if (tableType == PartitionTableType.Mbr) {
            require(specs.size <= 4) { "MBR supports at most 4 primary partitions." }
        } else {
            require(specs.size <= 128) { "GPT supports at most 128 partitions." }
        }
        val totalSectors = deviceSizeBytes / blockSize
        // GPT reserves sectors at both ends for headers and entry arrays, so its usable range
        // comes from the codec geometry; MBR may use up to the last sector but no further than a
        // 32-bit address.
        val lastUsable = if (tableType == PartitionTableType.Gpt) {
            UefiGptCodec.geometry(totalSectors).lastUsableLba
        } else {
            minOf(totalSectors - 1L, MAX_MBR_SECTORS)
        }
        var nextStart = ALIGN_SECTORS
        val partitions = specs.mapIndexed { index, spec ->
            require(spec.sizeBytes > 0) { "Partition ${index + 1} size must be positive." }
            val requestedSectors = spec.sizeBytes / blockSize
            val remainingSectors = lastUsable - nextStart + 1L
            require(remainingSectors > 0) { "Not enough disk space for partition ${index + 1}." }
            // Only the last partition may claim the rest of the disk, and only when it asks for at
            // least that much; every other size is rounded down to a multiple of ALIGN_SECTORS.
            // Example with 512-byte blocks: 1,000,000,000 bytes gives 1,953,125 sectors, rounded
            // to 953 × 2048 = 1,951,744.
            val sectorCount = if (index == specs.lastIndex && requestedSectors >= remainingSectors) {
                remainingSectors
            } else {
                var aligned = requestedSectors / ALIGN_SECTORS * ALIGN_SECTORS
                // A request smaller than one alignment unit, such as 1,000 sectors, would round to
                // 0, so it keeps its exact size.
                if (aligned <= 0) aligned = requestedSectors
                aligned
            }
            // A partition that is not last and is larger than the free space is not shrunk; it
            // fails here.
            require(sectorCount <= remainingSectors) { "Partition ${index + 1} exceeds remaining disk space: requested=$sectorCount remaining=$remainingSectors" }
            val plan = PartitionPlan(
                tableType = tableType,
                fileSystemType = spec.fileSystemType,
                bootPayloadKind = BootPayloadKind.None,
                startSector = nextStart,
                sectorCount = sectorCount,
                sectorSize = blockSize,
            )
            plan.validate(deviceSizeBytes)
            validateFilesystemGeometry(plan, spec.label)
            // Sizes rounded to ALIGN_SECTORS keep the next start aligned; an unrounded small
            // partition shifts every later start off alignment.
            nextStart += sectorCount
            ResolvedPartition(plan, spec.label, spec.bootable)
        }
        return MultiPartitionPlan(tableType, deviceSizeBytes, blockSize, partitions)
    }

    /**
     * Writes up to four 16-byte primary entries from offset 446: boot flag, type byte, then
     * little-endian start LBA and sector count. The CHS fields stay zero, and the block ends with
     * the 0x55AA signature.
     */
    fun buildMbrSector(plan: MultiPartitionPlan): ByteArray {
        require(plan.tableType == PartitionTableType.Mbr)
        require(plan.partitions.size <= 4)
        return ByteArray(plan.blockSize).also { sector ->
            plan.partitions.forEachIndexed { index, partition ->
                val offset = 446 + index * 16
                sector[offset] = if (partition.bootable) 0x80.toByte() else 0
                sector[offset + 4] = mbrTypeByte(partition.plan.fileSystemType).toByte()
                UefiGptCodec.putLe32(sector, offset + 8, partition.plan.startSector)
                UefiGptCodec.putLe32(sector, offset + 12, partition.plan.sectorCount)
            }
            sector[510] = 0x55
            sector[511] = 0xAA.toByte()
        }
    }

    /**
     * Builds the single-entry MBR placed before a GPT: one record of type 0xEE covering LBA 1
     * through the last sector. The length is capped at 32 bits so larger disks still encode.
     * Example: a disk of 1,000 sectors records a length of 999.
     */
    fun buildProtectiveMbr(totalSectors: Long, blockSize: Int = 512): ByteArray =
        ByteArray(blockSize).also { mbr ->
            mbr[446] = 0x00
            mbr[447] = 0x00
            mbr[448] = 0x02
            mbr[449] = 0x00
            mbr[450] = 0xEE.toByte()
            mbr[451] = 0xFF.toByte()
            mbr[452] = 0xFF.toByte()
            mbr[453] = 0xFF.toByte()
            UefiGptCodec.putLe32(mbr, 454, 1L)
            UefiGptCodec.putLe32(mbr, 458, (totalSectors - 1L).coerceAtMost(MAX_MBR_SECTORS))
            mbr[510] = 0x55
            mbr[511] = 0xAA.toByte()
        }

    /**
     * Serialises a GPT plan into a protective MBR, primary and backup headers, and one shared
     * entry array; callers may pass fixed GUIDs for repeatable output, otherwise random ones are
     * used.
     */
    fun buildGptBundle(
        plan: MultiPartitionPlan,
        diskGuid: ByteArray = UefiGptCodec.randomGptGuidBytes(),
        uniqueGuidFactory: (Int) -> ByteArray = { UefiGptCodec.randomGptGuidBytes() },
    ): GptTableBundle {
        require(plan.tableType == PartitionTableType.Gpt)
        require(plan.blockSize == 512) { "GPT currently requires 512-byte sectors." }
        val totalSectors = plan.deviceSizeBytes / plan.blockSize
        val geometry = UefiGptCodec.geometry(totalSectors)
        // 128 entries of 128 bytes each.
        val entries = ByteArray(16384)
        plan.partitions.forEachIndexed { index, partition ->
            val offset = index * 128
            gptTypeGuid(partition.plan.fileSystemType).copyInto(entries, offset)
            uniqueGuidFactory(index).copyInto(entries, offset + 16)
            UefiGptCodec.putLe64(entries, offset + 32, partition.plan.startSector)
            // The ending LBA is inclusive, hence the minus one; the attribute field is written as
            // zero.
            UefiGptCodec.putLe64(entries, offset + 40, partition.plan.startSector + partition.plan.sectorCount - 1L)
            UefiGptCodec.putLe64(entries, offset + 48, 0L)
            // The name field holds 72 bytes of UTF-16LE: at most 36 characters are taken, and the
            // result is zero-padded or cut to 72 bytes.
            partition.label.take(36).toByteArray(Charsets.UTF_16LE).copyOf(72).copyInto(entries, offset + 56)
        }
        // Both headers describe the same array contents, so one CRC serves both.
        val arrayCrc = UefiGptCodec.partitionArrayCrc(entries)
        val primary = UefiGptCodec.header(
            current = geometry.primaryHeaderLba,
            backup = geometry.backupHeaderLba,
            firstUsable = geometry.firstUsableLba,
            lastUsable = geometry.lastUsableLba,
            entriesLba = geometry.primaryEntriesLba,
            entriesCrc = arrayCrc,
            diskGuid = diskGuid,
        )
        // The backup header swaps the current and backup LBAs and points at the backup entries
        // location.
        val backup = UefiGptCodec.header(
            current = geometry.backupHeaderLba,
            backup = geometry.primaryHeaderLba,
            firstUsable = geometry.firstUsableLba,
            lastUsable = geometry.lastUsableLba,
            entriesLba = geometry.backupEntriesLba,
            entriesCrc = arrayCrc,
            diskGuid = diskGuid,
        )
        return GptTableBundle(geometry, buildProtectiveMbr(totalSectors, plan.blockSize), primary, backup, entries)
    }

    /**
     * Builds the FAT or exFAT layout for the planned geometry and discards it, so only the
     * exceptions it raises matter. NTFS gets only a 4 MiB minimum-size check, and the ext variants
     * are always refused.
     */
    private fun validateFilesystemGeometry(plan: PartitionPlan, label: String) {
        when (plan.fileSystemType) {
            FileSystemType.Fat16 -> Fat16VolumeBuilder(plan, label).layout()
            FileSystemType.Fat32 -> Fat32VolumeBuilder(plan, label).layout()
            FileSystemType.ExFat -> ExFatVolumeBuilder(plan, label).layout()
            FileSystemType.Ntfs -> require(plan.sectorCount * plan.sectorSize >= 4L * 1024 * 1024) { "NTFS partition must be at least 4 MiB." }
            FileSystemType.Ext2, FileSystemType.Ext3, FileSystemType.Ext4 -> throw UnsupportedOperationException(
                "${plan.fileSystemType} formatting is not bundled in this build."
            )
        }
    }

    /**
     * Chooses the one-byte MBR partition type; ext2, ext3 and ext4 all map to the same value.
     */
    private fun mbrTypeByte(fs: FileSystemType): Int = when (fs) {
        FileSystemType.Fat16 -> 0x0E
        FileSystemType.Fat32 -> 0x0C
        // exFAT and NTFS share MBR type 0x07.
        FileSystemType.ExFat, FileSystemType.Ntfs -> 0x07
        FileSystemType.Ext2, FileSystemType.Ext3, FileSystemType.Ext4 -> 0x83
    }

    private fun gptTypeGuid(fs: FileSystemType): ByteArray = when (fs) {
        // Every non-ext filesystem, NTFS and exFAT included, gets the basic data type GUID.
        FileSystemType.Ext2, FileSystemType.Ext3, FileSystemType.Ext4 -> TYPE_LINUX_FS
        else -> UefiGptCodec.TYPE_BASIC_DATA
    }

    /**
     * Encoded GPT pieces, together with the geometry that gives the LBAs they belong at.
     */
    data class GptTableBundle(
        val geometry: UefiGptCodec.GptGeometry,
        val protectiveMbr: ByteArray,
        val primaryHeader: ByteArray,
        val backupHeader: ByteArray,
        val entries: ByteArray,
    )
}
