package io.github.veldevel.fs

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.SeekableBlockDevice
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class NtfsReadOnlyVolume(
    private val device: SeekableBlockDevice,
    override val partitionStartLba: Long,
    private val maxMftRecordsToScan: Int = 65536,
) : ReadOnlyVolume {
    override val fileSystem: String = "NTFS"

    private val bytesPerSector: Int
    private val sectorsPerCluster: Int
    private val clusterSize: Int
    private val totalClusters: Long
    private val mftRecordSize: Int
    private val mftDataRuns: List<DataRun>
    private val mftTotalRecords: Long
    override val volumeLabel: String?

    init {
        val bootSector = ReadOnlyVolumeOpener.readSector(device, partitionStartLba)
        val oem = bootSector.copyOfRange(3, 11).toString(Charsets.US_ASCII)
        if (oem != "NTFS    ") {
            throw IOException("Not an NTFS boot sector at LBA $partitionStartLba.")
        }
        val boot = ByteBuffer.wrap(bootSector).order(ByteOrder.LITTLE_ENDIAN)
        bytesPerSector = boot.getShort(0x0B).toInt() and 0xFFFF
        sectorsPerCluster = bootSector[0x0D].toInt() and 0xFF
        if (bytesPerSector <= 0 || sectorsPerCluster <= 0) {
            throw IOException("Invalid NTFS geometry at LBA $partitionStartLba: $bytesPerSector bytes/sector, $sectorsPerCluster sectors/cluster.")
        }
        clusterSize = bytesPerSector * sectorsPerCluster
        totalClusters = boot.getLong(0x28) / sectorsPerCluster
        val mftStartLcn = boot.getLong(0x30)
        val clustersPerMft = bootSector[0x40]
        mftRecordSize = if (clustersPerMft < 0) 1 shl (-clustersPerMft) else clustersPerMft * clusterSize
        require(mftRecordSize in 512..65536) { "Unsupported NTFS MFT record size: $mftRecordSize" }

        val mftFirstRecord = ReadOnlyVolumeOpener.readBytes(
            device,
            partitionStartLba * bytesPerSector + mftStartLcn * clusterSize,
            mftRecordSize,
        )
        val mftRecord = parseMftRecord(0, mftFirstRecord) ?: throw IOException("Invalid NTFS \$MFT record 0 at cluster $mftStartLcn.")
        mftDataRuns = if (mftRecord.dataRuns.isEmpty()) {
            listOf(DataRun(clusterCount = 1L, startLcn = mftStartLcn))
        } else {
            mftRecord.dataRuns
        }
        mftTotalRecords = (mftRecord.dataSize / mftRecordSize).coerceAtLeast(16L)
        volumeLabel = readVolumeNameRecord()
    }

    override fun listDirectory(path: String): List<VolumeEntry> {
        val records = scanMftRecords(includeDeleted = false, cancellationToken = CancellationToken.None)
        val childrenByParent = records.groupBy { it.parentRecord }
        val trimmed = path.trim().trim('/', '\\')
        var currentRecord = ROOT_RECORD

        if (trimmed.isNotEmpty()) {
            val segments = trimmed.split('/', '\\').filter { it.isNotEmpty() }
            for (segment in segments) {
                val children = childrenByParent[currentRecord].orEmpty()
                val child = children.firstOrNull { it.isDirectory && it.name.equals(segment, ignoreCase = true) }
                    ?: throw IOException("NTFS directory not found: $path")
                currentRecord = child.recordNumber
            }
        }

        return childrenByParent[currentRecord].orEmpty()
            .filter { it.recordNumber != currentRecord }
            .map { child ->
                val childPath = if (trimmed.isEmpty()) child.name else "$trimmed/${child.name}"
                VolumeEntry(
                    path = childPath,
                    name = child.name,
                    isDirectory = child.isDirectory,
                    sizeBytes = if (child.isDirectory) 0L else child.dataSize,
                    isDeleted = false,
                    id = child.recordNumber,
                    startClusterOrRecord = child.recordNumber,
                )
            }
            .sortedWith(
                compareByDescending<VolumeEntry> { it.isDirectory }
                    .thenBy { it.name.lowercase() },
            )
    }

    override fun listDeletedFiles(
        maxEntries: Int,
        cancellationToken: CancellationToken,
    ): List<VolumeEntry> {
        val records = scanMftRecords(includeDeleted = true, cancellationToken = cancellationToken)
        val recordsByNumber = records.associateBy { it.recordNumber }
        val entries = mutableListOf<VolumeEntry>()

        for (record in records) {
            if (!record.inUse && !record.isDirectory && record.dataSize > 0L && (record.residentData != null || record.dataRuns.isNotEmpty())) {
                val path = reconstructPath(record, recordsByNumber)
                entries += VolumeEntry(
                    path = path,
                    name = record.name,
                    isDirectory = false,
                    sizeBytes = record.dataSize,
                    isDeleted = true,
                    id = record.recordNumber,
                    startClusterOrRecord = record.recordNumber,
                )
                if (entries.size >= maxEntries) break
            }
        }

        return entries
    }

    override fun readFile(entry: VolumeEntry, output: OutputStream, cancellationToken: CancellationToken) {
        require(!entry.isDirectory) { "Cannot read NTFS directory as file: ${entry.path}" }
        val rawRecord = readMftRecordBytes(entry.startClusterOrRecord)
            ?: throw IOException("MFT record ${entry.startClusterOrRecord} out of range.")
        val record = parseMftRecord(entry.startClusterOrRecord, rawRecord)
            ?: throw IOException("Failed to parse MFT record ${entry.startClusterOrRecord}.")

        record.residentData?.let {
            output.write(it)
            output.flush()
            return
        }

        var remaining = record.dataSize
        val clusterBuffer = ByteArray(clusterSize)
        for (run in record.dataRuns) {
            var cluster = 0L
            while (cluster < run.clusterCount && remaining > 0L) {
                cancellationToken.throwIfCancelled()
                val toWrite = minOf(remaining, clusterSize.toLong()).toInt()
                if (run.startLcn < 0L) {
                    // Sparse run
                    output.write(clusterBuffer, 0, toWrite)
                } else {
                    val lcn = run.startLcn + cluster
                    if (lcn >= totalClusters && totalClusters > 0L) {
                        throw IOException("NTFS data run references cluster $lcn beyond volume (${totalClusters}).")
                    }
                    val absoluteByte = partitionStartLba * bytesPerSector + lcn * clusterSize
                    val chunk = ReadOnlyVolumeOpener.readBytes(device, absoluteByte, clusterSize)
                    output.write(chunk, 0, toWrite)
                }
                remaining -= toWrite
                cluster++
            }
            if (remaining <= 0L) break
        }
        output.flush()
    }

    private fun readVolumeNameRecord(): String? {
        val rawRecord = readMftRecordBytes(3L) ?: return null
        val fixed = applyFixup(rawRecord) ?: return null
        val buffer = ByteBuffer.wrap(fixed).order(ByteOrder.LITTLE_ENDIAN)
        val firstAttributeOffset = buffer.getShort(0x14).toInt() and 0xFFFF
        var offset = firstAttributeOffset
        while (offset + 16 <= fixed.size) {
            val type = buffer.getInt(offset)
            if (type == -1 || type == 0) break
            val recordLength = buffer.getInt(offset + 4)
            if (recordLength <= 0 || offset + recordLength > fixed.size) break

            if (type == ATTR_VOLUME_NAME && fixed[offset + 8].toInt() == 0 && recordLength >= 24) {
                val valueLength = buffer.getInt(offset + 16)
                val valueOffset = buffer.getShort(offset + 20).toInt() and 0xFFFF
                if (valueLength > 0 && offset.toLong() + valueOffset + valueLength <= fixed.size) {
                    val bytes = fixed.copyOfRange(offset + valueOffset, offset + valueOffset + valueLength)
                    return bytes.toString(Charsets.UTF_16LE).trim()
                }
            }
            offset += recordLength
        }
        return null
    }

    private fun scanMftRecords(
        includeDeleted: Boolean,
        cancellationToken: CancellationToken,
    ): List<ParsedMftRecord> {
        val limit = minOf(mftTotalRecords, maxMftRecordsToScan.toLong())
        val records = mutableListOf<ParsedMftRecord>()
        var recordNumber = FIRST_USER_RECORD
        while (recordNumber < limit) {
            cancellationToken.throwIfCancelled()
            val rawRecord = readMftRecordBytes(recordNumber) ?: break
            parseMftRecord(recordNumber, rawRecord)?.let { record ->
                if (record.inUse || includeDeleted) {
                    if (record.name.isNotEmpty() && !record.name.startsWith("$")) {
                        records += record
                    }
                }
            }
            recordNumber++
        }
        return records
    }

    private fun readMftRecordBytes(recordNumber: Long): ByteArray? {
        val offsetInMft = recordNumber * mftRecordSize
        var mappedBytes = 0L
        mftDataRuns.forEach { run ->
            val runBytes = run.clusterCount * clusterSize
            if (offsetInMft < mappedBytes + runBytes) {
                if (run.startLcn < 0L) {
                    return null
                }
                val inRunOffset = offsetInMft - mappedBytes
                val absoluteByte = partitionStartLba * bytesPerSector + run.startLcn * clusterSize + inRunOffset
                return ReadOnlyVolumeOpener.readBytes(device, absoluteByte, mftRecordSize)
            }
            mappedBytes += runBytes
        }
        return null
    }

    private fun parseMftRecord(recordNumber: Long, raw: ByteArray): ParsedMftRecord? {
        val fixed = applyFixup(raw) ?: return null
        val buffer = ByteBuffer.wrap(fixed).order(ByteOrder.LITTLE_ENDIAN)
        val flags = buffer.getShort(0x16).toInt()
        val inUse = (flags and 0x01) != 0
        val isDirectory = (flags and 0x02) != 0
        val firstAttributeOffset = buffer.getShort(0x14).toInt() and 0xFFFF

        var offset = firstAttributeOffset
        var fileNameInfo: FileNameInfo? = null
        var dataResident: ByteArray? = null
        var dataSize = 0L
        var dataRuns: List<DataRun> = emptyList()

        while (offset + 16 <= fixed.size) {
            val type = buffer.getInt(offset)
            if (type == -1 || type == 0) break
            val recordLength = buffer.getInt(offset + 4)
            if (recordLength < 16 || offset + recordLength > fixed.size) break
            val nonResident = fixed[offset + 8].toInt() and 0xFF
            val nameLength = fixed[offset + 9].toInt() and 0xFF

            when (type) {
                ATTR_FILE_NAME -> if (nonResident == 0 && recordLength >= 24) {
                    val valueLength = buffer.getInt(offset + 16)
                    val valueOffset = buffer.getShort(offset + 20).toInt() and 0xFFFF
                    if (valueLength >= 0x42 && offset + valueOffset + 0x42 <= offset + recordLength) {
                        val fileNameOffset = offset + valueOffset
                        val parentRef = readLe48(fixed, fileNameOffset)
                        val nameLen = fixed[fileNameOffset + 0x40].toInt() and 0xFF
                        val namespace = fixed[fileNameOffset + 0x41].toInt() and 0xFF
                        val nameBytes = nameLen * 2
                        if (fileNameOffset + 0x42 + nameBytes <= offset + recordLength) {
                            val name = fixed.copyOfRange(fileNameOffset + 0x42, fileNameOffset + 0x42 + nameBytes)
                                .toString(Charsets.UTF_16LE)
                            val score = when (namespace) {
                                0x00 -> 2 // POSIX
                                0x01, 0x03 -> 3 // Win32
                                else -> 1
                            }
                            if (fileNameInfo == null || score > fileNameInfo.score) {
                                fileNameInfo = FileNameInfo(parentRecord = parentRef, name = name, score = score)
                            }
                        }
                    }
                }
                ATTR_DATA -> {
                    if (nameLength == 0 && nonResident == 0) {
                        if (recordLength < 24) {
                            offset += recordLength
                            continue
                        }
                        val valueLength = buffer.getInt(offset + 16)
                        val valueOffset = buffer.getShort(offset + 20).toInt() and 0xFFFF
                        if (valueLength >= 0 && valueOffset.toLong() + valueLength <= recordLength) {
                            dataResident = fixed.copyOfRange(offset + valueOffset, offset + valueOffset + valueLength)
                            dataSize = valueLength.toLong()
                        }
                    } else if (nameLength == 0 && offset + 56 <= offset + recordLength) {
                        val runOffset = buffer.getShort(offset + 32).toInt() and 0xFFFF
                        dataSize = buffer.getLong(offset + 48).coerceAtLeast(0L)
                        if (runOffset >= 0x20 && runOffset < recordLength) {
                            dataRuns = decodeDataRuns(fixed, offset + runOffset, offset + recordLength)
                        }
                    }
                }
            }
            offset += recordLength
        }

        return ParsedMftRecord(
            recordNumber = recordNumber,
            inUse = inUse,
            isDirectory = isDirectory,
            parentRecord = fileNameInfo?.parentRecord ?: ROOT_RECORD,
            name = fileNameInfo?.name ?: "",
            dataSize = dataSize,
            residentData = dataResident,
            dataRuns = dataRuns,
        )
    }

    // Restores the end bytes of each 512-byte block, whatever the sector size, that the update
    // sequence array replaced.
    private fun applyFixup(raw: ByteArray): ByteArray? {
        if (raw.size < 0x30) return null
        if (raw[0] != 'F'.code.toByte() || raw[1] != 'I'.code.toByte() || raw[2] != 'L'.code.toByte() || raw[3] != 'E'.code.toByte()) {
            return null
        }
        val fixed = raw.copyOf()
        val buffer = ByteBuffer.wrap(fixed).order(ByteOrder.LITTLE_ENDIAN)
        val usaOffset = buffer.getShort(0x04).toInt() and 0xFFFF
        val usaCount = buffer.getShort(0x06).toInt() and 0xFFFF
        if (usaCount < 2 || usaOffset + usaCount * 2 > fixed.size) return fixed

        val updateSequence = fixed[usaOffset].toInt() and 0xFF
        val updateSequenceHigh = fixed[usaOffset + 1].toInt() and 0xFF

        for (sectorIndex in 1 until usaCount) {
            val sectorEnd = sectorIndex * 512
            if (sectorEnd < 2 || sectorEnd > fixed.size) break
            val signatureByteLow = fixed[sectorEnd - 2].toInt() and 0xFF
            val signatureByteHigh = fixed[sectorEnd - 1].toInt() and 0xFF
            if (signatureByteLow == updateSequence && signatureByteHigh == updateSequenceHigh) {
                val replacementOffset = usaOffset + sectorIndex * 2
                fixed[sectorEnd - 2] = fixed[replacementOffset]
                fixed[sectorEnd - 1] = fixed[replacementOffset + 1]
            }
        }
        return fixed
    }

    private fun reconstructPath(
        record: ParsedMftRecord,
        recordsByNumber: Map<Long, ParsedMftRecord>,
    ): String {
        val segments = mutableListOf(record.name)
        var parent = record.parentRecord
        var depth = 0
        while (parent != ROOT_RECORD && depth < 32) {
            val parentRecord = recordsByNumber[parent] ?: break
            segments.add(0, parentRecord.name)
            if (parentRecord.parentRecord == parent) break
            parent = parentRecord.parentRecord
            depth++
        }
        return segments.joinToString("/")
    }

    private fun readLe48(bytes: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 6) {
            value = value or ((bytes[offset + i].toLong() and 0xFF) shl (i * 8))
        }
        return value
    }

    private data class FileNameInfo(
        val parentRecord: Long,
        val name: String,
        val score: Int,
    )

    private data class ParsedMftRecord(
        val recordNumber: Long,
        val inUse: Boolean,
        val isDirectory: Boolean,
        val parentRecord: Long,
        val name: String,
        val dataSize: Long,
        val residentData: ByteArray?,
        val dataRuns: List<DataRun>,
    )

    data class DataRun(
        val clusterCount: Long,
        val startLcn: Long,
    )

    companion object {
        private const val ROOT_RECORD = 5L
        private const val FIRST_USER_RECORD = 16L
        private const val ATTR_FILE_NAME = 0x30
        private const val ATTR_DATA = 0x80
        private const val ATTR_VOLUME_NAME = 0x60

        fun decodeDataRuns(bytes: ByteArray, start: Int, end: Int): List<DataRun> {
            val runs = mutableListOf<DataRun>()
            var offset = start
            var currentLcn = 0L
            while (offset < end) {
                val header = bytes[offset].toInt() and 0xFF
                offset++
                if (header == 0x00) break

                val lengthBytes = header and 0x0F
                val offsetBytes = (header ushr 4) and 0x0F
                if (lengthBytes == 0 || lengthBytes > 8 || offsetBytes > 8) break
                if (offset + lengthBytes + offsetBytes > end) break

                var runLength = 0L
                for (i in 0 until lengthBytes) {
                    runLength = runLength or ((bytes[offset + i].toLong() and 0xFF) shl (i * 8))
                }
                offset += lengthBytes

                if (offsetBytes == 0) {
                    runs += DataRun(clusterCount = runLength, startLcn = -1L)
                    continue
                }

                var runOffset = 0L
                for (i in 0 until offsetBytes) {
                    runOffset = runOffset or ((bytes[offset + i].toLong() and 0xFF) shl (i * 8))
                }
                // sign extend
                val bitSize = offsetBytes * 8
                if ((runOffset and (1L shl (bitSize - 1))) != 0L) {
                    runOffset = runOffset or (-1L shl bitSize)
                }
                offset += offsetBytes

                currentLcn += runOffset
                runs += DataRun(clusterCount = runLength, startLcn = currentLcn)
            }
            return runs
        }
    }
}
