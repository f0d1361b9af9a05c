/*
 * STAND-IN, not part of the library: a USB drive behind a SAT bridge, played by an image file,
 * because these machines have no USB drive. It is a SeekableBlockDevice over the image and a
 * ScsiPassthrough that answers what the project sends as a SAT bridge would: INQUIRY,
 * VERIFY(10)/(16), and through ATA PASS-THROUGH(12)/(16) the ATA IDENTIFY and SMART READ DATA,
 * READ THRESHOLDS, READ LOG (self-test log), EXECUTE OFF-LINE and RETURN STATUS commands.
 *
 * Every answer is computed from its own state. badSectors fail reads and VERIFY until they are
 * written, and each such write counts as a reallocation in SMART attribute 5; pending and
 * uncorrectable counts are the bad sectors left. A self-test scans badSectors and logs the
 * lowest one as its failing LBA. advertisedSizeBytes, when larger than the image, makes a fake
 * drive: every offset wraps around the image's real length. satSupported = false plays a bridge
 * without ATA pass-through.
 */
package io.github.veldevel.usb

import io.github.veldevel.core.SeekableBlockDevice
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class StandInSatDrive(
    image: File,
    override val blockSize: Int = 512,
    private val advertisedSizeBytes: Long? = null,
    private val satSupported: Boolean = true,
) : SeekableBlockDevice, ScsiPassthrough, Closeable {
    private val storage = RandomAccessFile(image, "rw")
    private var position = 0L
    private var reallocatedSectors = 0L
    private val selfTests = mutableListOf<IntArray>()

    val badSectors: MutableSet<Long> = sortedSetOf()
    var temperatureCelsius = 35
    var powerOnHours = 0

    override val sizeBytes: Long get() = advertisedSizeBytes ?: storage.length()

    override fun seek(offset: Long) {
        position = offset
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = minOf(length.toLong(), (sizeBytes - position).coerceAtLeast(0L)).toInt()
        val firstLba = position / blockSize
        for (lba in firstLba until firstLba + (count + blockSize - 1) / blockSize) {
            if (lba in badSectors) throw IOException("Unrecovered read error at LBA $lba.")
        }
        transfer(buffer, offset, count) { bytes, at, n -> storage.readFully(bytes, at, n) }
        return count
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        val firstLba = position / blockSize
        for (lba in firstLba until firstLba + (length + blockSize - 1) / blockSize) {
            if (badSectors.remove(lba)) reallocatedSectors++
        }
        transfer(buffer, offset, length) { bytes, at, n -> storage.write(bytes, at, n) }
    }

    override fun flush() = Unit

    override fun close() = storage.close()

    /** Moves bytes sector by sector, each at its offset wrapped around the image's length. */
    private fun transfer(buffer: ByteArray, offset: Int, length: Int, io: (ByteArray, Int, Int) -> Unit) {
        var done = 0
        while (done < length) {
            val n = minOf(length - done, blockSize - (position % blockSize).toInt())
            storage.seek(position % storage.length())
            io(buffer, offset + done, n)
            done += n
            position += n
        }
    }

    override fun execute(cdb: ByteArray, buffer: ByteArray?, length: Int, dataIn: Boolean): ScsiTransferResult {
        val opcode = cdb[0].toInt() and 0xFF
        return when {
            opcode == 0x12 -> reply(buffer, length, ByteArray(36).also {
                it[2] = 6
                it[4] = 31
                "STANDIN SAT BRIDGE IMAGE0001".toByteArray(Charsets.US_ASCII).copyInto(it, 8)
            })
            opcode == 0x2F -> verify(be(cdb, 2, 4), be(cdb, 7, 2))
            opcode == 0x8F -> verify(be(cdb, 2, 8), be(cdb, 10, 4))
            satSupported && opcode == 0x85 ->
                ata(cdb[4], cdb[8], cdb[10], cdb[12], cdb[14], ckCond = cdb[2].toInt() and 0x20 != 0, buffer, length)
            satSupported && opcode == 0xA1 ->
                ata(cdb[3], cdb[5], cdb[6], cdb[7], cdb[9], ckCond = cdb[2].toInt() and 0x20 != 0, buffer, length)
            // ILLEGAL REQUEST, INVALID COMMAND OPERATION CODE
            else -> checkCondition(fixedSense(0x05, 0x20, 0L))
        }
    }

    private fun verify(lba: Long, blocks: Long): ScsiTransferResult {
        if (lba + blocks > sizeBytes / blockSize) return checkCondition(fixedSense(0x05, 0x21, lba))
        val bad = (lba until lba + blocks).firstOrNull { it in badSectors }
        // MEDIUM ERROR, UNRECOVERED READ ERROR, with the failing LBA in the information field
        return if (bad != null) checkCondition(fixedSense(0x03, 0x11, bad)) else ScsiTransferResult(true, 0, 0, ByteArray(0))
    }

    private fun ata(
        feature: Byte, lbaLow: Byte, lbaMid: Byte, lbaHigh: Byte, command: Byte,
        ckCond: Boolean, buffer: ByteArray?, length: Int,
    ): ScsiTransferResult {
        val smartSignature = lbaMid == 0x4F.toByte() && lbaHigh == 0xC2.toByte()
        return when {
            command == 0xEC.toByte() -> reply(buffer, length, identifyPage())
            command != 0xB0.toByte() || !smartSignature -> ataAbort()
            feature == 0xD0.toByte() -> reply(buffer, length, attributePage(thresholds = false))
            feature == 0xD1.toByte() -> reply(buffer, length, attributePage(thresholds = true))
            feature == 0xD5.toByte() && lbaLow == 0x06.toByte() -> reply(buffer, length, selfTestLogPage())
            feature == 0xD4.toByte() -> {
                runSelfTest(lbaLow.toInt() and 0xFF)
                ScsiTransferResult(true, 0, 0, ByteArray(0))
            }
            feature == 0xDA.toByte() && ckCond -> {
                // A tripped reallocation threshold answers F4/2C instead of 4F/C2.
                val failing = reallocatedValue() <= REALLOCATED_THRESHOLD
                checkCondition(ataReturnSense(if (failing) 0xF4 else 0x4F, if (failing) 0x2C else 0xC2))
            }
            else -> ataAbort()
        }
    }

    private fun identifyPage(): ByteArray = ByteArray(512).also { page ->
        putAtaString(page, 10, 20, "SI%016X".format(storage.length()))
        putAtaString(page, 23, 8, "SI-1.0")
        putAtaString(page, 27, 40, "Stand-in SAT Disk")
        page[164] = 0x01 // SMART supported
        page[170] = 0x01 // SMART enabled
        val sectors = sizeBytes / blockSize
        putLe(page, 120, minOf(sectors, 0x0FFF_FFFFL), 4)
        putLe(page, 200, sectors, 8)
        putLe(page, 434, 7200, 2) // rotating media
    }

    /** SMART READ DATA, or with thresholds the READ THRESHOLDS page, for the same attribute set. */
    private fun attributePage(thresholds: Boolean): ByteArray {
        val pending = badSectors.size.toLong()
        val rows = listOf(
            // id, flags, value, raw, threshold
            longArrayOf(5, 0x33, reallocatedValue().toLong(), reallocatedSectors, REALLOCATED_THRESHOLD.toLong()),
            longArrayOf(9, 0x32, 100, powerOnHours.toLong(), 0),
            longArrayOf(194, 0x22, (100 - temperatureCelsius).toLong(), temperatureCelsius.toLong(), 0),
            longArrayOf(197, 0x32, 100, pending, 0),
            longArrayOf(198, 0x30, 100, pending, 0),
            longArrayOf(199, 0x3E, 200, 0, 0),
        )
        val page = ByteArray(512)
        page[0] = 0x10
        rows.forEachIndexed { i, row ->
            val at = 2 + i * 12
            page[at] = row[0].toByte()
            if (thresholds) {
                page[at + 1] = row[4].toByte()
            } else {
                putLe(page, at + 1, row[1], 2)
                page[at + 3] = row[2].toByte()
                page[at + 4] = row[2].toByte()
                putLe(page, at + 5, row[3], 6)
            }
        }
        return page.withChecksum()
    }

    private fun selfTestLogPage(): ByteArray {
        val page = ByteArray(512)
        page[0] = 0x01
        selfTests.takeLast(21).forEachIndexed { i, test ->
            val at = 2 + i * 24
            page[at] = test[0].toByte()
            page[at + 1] = test[1].toByte()
            putLe(page, at + 2, test[2].toLong(), 2)
            putLe(page, at + 5, test[3].toLong() and 0xFFFF_FFFFL, 4)
        }
        page[508] = minOf(selfTests.size, 21).toByte()
        return page.withChecksum()
    }

    /** Subcommands 1..3 run a test to completion at once; any other leaves the log as it is. */
    private fun runSelfTest(subcommand: Int) {
        if (subcommand !in 1..3) return
        val failing = badSectors.minOrNull()
        // Status 0x00 completed without error, 0x70 failed in the read element.
        selfTests += intArrayOf(subcommand, if (failing == null) 0x00 else 0x70, powerOnHours, failing?.toInt() ?: -1)
    }

    private fun reallocatedValue(): Int = (100 - reallocatedSectors).coerceAtLeast(1L).toInt()

    private fun reply(buffer: ByteArray?, length: Int, data: ByteArray): ScsiTransferResult {
        val n = minOf(length, data.size, buffer?.size ?: 0)
        data.copyInto(buffer ?: ByteArray(0), 0, 0, n)
        return ScsiTransferResult(true, n, 0, ByteArray(0))
    }

    private fun checkCondition(sense: ByteArray) = ScsiTransferResult(false, 0, 1, sense)

    // ABORTED COMMAND with the ATA registers of an aborted command
    private fun ataAbort() = checkCondition(ataReturnSense(0, 0).also { it[1] = 0x0B; it[21] = 0x51 })

    private fun fixedSense(key: Int, asc: Int, information: Long): ByteArray = ByteArray(18).also {
        it[0] = 0xF0.toByte()
        it[2] = key.toByte()
        putBe(it, 3, information, 4)
        it[7] = 10
        it[12] = asc.toByte()
    }

    /** Descriptor sense with an ATA Status Return descriptor (type 0x09) at byte 8. */
    private fun ataReturnSense(lbaMid: Int, lbaHigh: Int): ByteArray = ByteArray(22).also {
        it[0] = 0x72
        it[1] = 0x01
        it[3] = 0x1D
        it[7] = 14
        it[8] = 0x09
        it[9] = 0x0C
        it[17] = lbaMid.toByte()
        it[19] = lbaHigh.toByte()
        it[21] = 0x50
    }

    private fun ByteArray.withChecksum(): ByteArray = also { page ->
        page[511] = (-page.copyOf(511).sumOf { it.toInt() and 0xFF }).toByte()
    }

    private fun putAtaString(page: ByteArray, word: Int, chars: Int, text: String) {
        val padded = text.padEnd(chars).take(chars)
        for (i in 0 until chars) page[word * 2 + (i xor 1)] = padded[i].code.toByte()
    }

    private fun putLe(bytes: ByteArray, offset: Int, value: Long, count: Int) {
        for (i in 0 until count) bytes[offset + i] = (value ushr (8 * i)).toByte()
    }

    private fun putBe(bytes: ByteArray, offset: Int, value: Long, count: Int) {
        for (i in 0 until count) bytes[offset + i] = (value ushr (8 * (count - 1 - i))).toByte()
    }

    private fun be(bytes: ByteArray, offset: Int, count: Int): Long =
        (0 until count).fold(0L) { acc, i -> (acc shl 8) or (bytes[offset + i].toLong() and 0xFF) }

    private companion object {
        const val REALLOCATED_THRESHOLD = 36
    }
}
