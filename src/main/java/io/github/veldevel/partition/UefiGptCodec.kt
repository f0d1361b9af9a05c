/*
 * Encodes and decodes the pieces of a UEFI GPT on 512-byte sectors: GUIDs in their mixed-endian
 * on-disk form, the header with its CRC32 and the CRC32 of the entry array, the layout of both
 * header copies and entry arrays for a disk size, and the header fields a reader needs to find
 * the entries. Integers are little-endian.
 */
package io.github.veldevel.partition

import java.util.UUID
import java.util.zip.CRC32

object UefiGptCodec {
    private const val ENTRY_COUNT = 128
    private const val ENTRY_SIZE = 128
    private const val HEADER_SIZE = 92
    // 128 entries of 128 bytes fill 32 sectors of 512 bytes.
    private const val ENTRY_ARRAY_SECTORS = 32L

    val TYPE_BASIC_DATA: ByteArray = gptGuidBytes("EBD0A0A2-B9E5-4433-87C0-68B6B72699C7")

    /** Where each GPT structure sits on a disk of totalSectors sectors. */
    data class GptGeometry(
        val primaryHeaderLba: Long,
        val primaryEntriesLba: Long,
        val firstUsableLba: Long,
        val lastUsableLba: Long,
        val backupEntriesLba: Long,
        val backupHeaderLba: Long,
    )

    fun geometry(totalSectors: Long): GptGeometry {
        require(totalSectors > 2 * (ENTRY_ARRAY_SECTORS + 2)) { "Disk too small for GPT: $totalSectors sectors." }
        return GptGeometry(
            primaryHeaderLba = 1L,
            primaryEntriesLba = 2L,
            firstUsableLba = 2L + ENTRY_ARRAY_SECTORS,
            lastUsableLba = totalSectors - 2L - ENTRY_ARRAY_SECTORS,
            backupEntriesLba = totalSectors - 1L - ENTRY_ARRAY_SECTORS,
            backupHeaderLba = totalSectors - 1L,
        )
    }

    /** The first three GUID fields are stored little-endian, the last two as written. */
    fun gptGuidBytes(guid: String): ByteArray {
        val hex = guid.replace("-", "")
        require(hex.length == 32) { "Invalid GUID: $guid" }
        val raw = ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return byteArrayOf(
            raw[3], raw[2], raw[1], raw[0], raw[5], raw[4], raw[7], raw[6],
        ) + raw.copyOfRange(8, 16)
    }

    fun randomGptGuidBytes(): ByteArray = gptGuidBytes(UUID.randomUUID().toString())

    fun partitionArrayCrc(entries: ByteArray): Long = CRC32().apply { update(entries) }.value

    fun header(
        current: Long,
        backup: Long,
        firstUsable: Long,
        lastUsable: Long,
        entriesLba: Long,
        entriesCrc: Long,
        diskGuid: ByteArray,
    ): ByteArray = ByteArray(512).also { h ->
        "EFI PART".toByteArray(Charsets.US_ASCII).copyInto(h, 0)
        putLe32(h, 8, 0x0001_0000L)
        putLe32(h, 12, HEADER_SIZE.toLong())
        putLe64(h, 24, current)
        putLe64(h, 32, backup)
        putLe64(h, 40, firstUsable)
        putLe64(h, 48, lastUsable)
        diskGuid.copyInto(h, 56, 0, 16)
        putLe64(h, 72, entriesLba)
        putLe32(h, 80, ENTRY_COUNT.toLong())
        putLe32(h, 84, ENTRY_SIZE.toLong())
        putLe32(h, 88, entriesCrc)
        // The header CRC covers the 92 header bytes with its own field still zero.
        putLe32(h, 16, CRC32().apply { update(h, 0, HEADER_SIZE) }.value)
    }

    fun entriesLba(header: ByteArray): Long = getLe64(header, 72)

    fun numberOfPartitionEntries(header: ByteArray): Int = getLe32(header, 80).toInt()

    fun sizeOfPartitionEntry(header: ByteArray): Int = getLe32(header, 84).toInt()

    fun putLe32(bytes: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 4) bytes[offset + i] = (value ushr (i * 8)).toByte()
    }

    fun putLe64(bytes: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) bytes[offset + i] = (value ushr (i * 8)).toByte()
    }

    fun getLe64(bytes: ByteArray, offset: Int): Long = getLe(bytes, offset, 8)

    private fun getLe32(bytes: ByteArray, offset: Int): Long = getLe(bytes, offset, 4)

    private fun getLe(bytes: ByteArray, offset: Int, count: Int): Long =
        (0 until count).fold(0L) { acc, i -> acc or ((bytes[offset + i].toLong() and 0xFF) shl (i * 8)) }
}
