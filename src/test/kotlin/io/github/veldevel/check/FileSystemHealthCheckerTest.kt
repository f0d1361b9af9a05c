/*
 * Tests the filesystem health check on volumes from the partition job: clean ones are healthy,
 * and each broken field that the checker reads is reported.
 */
package io.github.veldevel.check

import io.github.veldevel.core.FileBlockDevice
import io.github.veldevel.example.main
import io.github.veldevel.fs.ReadOnlyVolumeOpener
import io.github.veldevel.patch
import io.github.veldevel.readOnly
import io.github.veldevel.tempFile
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Each instance builds its own image in a property initializer: an MBR table holding FAT32
 * "CHECK", exFAT "CHECK" and FAT16 "OLD", in that order. Tests patch this image in place, so no
 * test depends on another's patches as long as the instance is fresh.
 */
class FileSystemHealthCheckerTest {
    private val image = tempFile().also {
        main(arrayOf("partition", it.path, "120", "mbr", "fat32:CHECK:64", "exfat:CHECK:32", "fat16:OLD:16"))
    }
    /**
     * The tests index this list as 0 for FAT32, 1 for exFAT and 2 for FAT16, which assumes
     * discovery returns partitions in the order they were given on the command line.
     */
    private val starts = readOnly(image) { device -> ReadOnlyVolumeOpener.discoverPartitions(device).map { it.startLba } }

    private fun check(lba: Long) = readOnly(image) { FileSystemHealthChecker(it).checkPartition(lba) }

    /**
     * Ok findings are dropped, and each message is cut at its first " (" and then its first ":",
     * so detail after those marks is ignored. For example, "Volume dirty flag is set (…)" becomes
     * "Volume dirty flag is set". Messages without either mark are compared whole.
     */
    private fun problems(report: FileSystemHealthReport) =
        report.findings.filter { it.severity != CheckSeverity.Ok }.map { it.severity to it.message.substringBefore(" (").substringBefore(":") }

    /**
     * Reads size bytes (at most 8) into a zeroed 8-byte buffer and decodes it little-endian, so a
     * 2- or 4-byte field comes out unsigned. Offset 14/2 is the FAT reserved-sector count and 36/4
     * is the FAT32 sectors per FAT.
     */
    private fun bootField(lba: Long, offset: Int, size: Int): Long = RandomAccessFile(image, "r").use { file ->
        val bytes = ByteArray(8).also { file.seek(lba * 512 + offset); file.readFully(it, 0, size) }
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).long
    }

    @Test
    fun `clean FAT32 and exFAT volumes are healthy`() {
        // Only the first two volumes are checked here, because the FAT16 volume is reported as
        // unrecognized (see the last test).
        for (report in starts.take(2).map(::check)) {
            assertTrue(report.isHealthy, report.findings.toString())
            assertFalse(report.dirtyFlagSet)
            assertEquals(emptyList(), problems(report))
        }
    }

    @Test
    fun `broken FAT32 fields are reported, and clearing the dirty flag is seen`() {
        val fat32 = starts[0]
        val reserved = bootField(fat32, 14, 2)
        val fatSectors = bootField(fat32, 36, 4)
        // FAT1 begins right after the reserved sectors, and byte 7 is the top byte of the 4-byte
        // entry 1. Changing it also makes FAT1 differ from FAT2 in exactly one sector, which
        // produces the Error finding below.
        patch(image, (fat32 + reserved) * 512 + 7, 0x07) // clean-shutdown bit of FAT1 entry 1 cleared
        patch(image, (fat32 + 6) * 512 + 510, 0x00) // backup boot signature
        patch(image, (fat32 + 1) * 512, 0x00) // FSInfo lead signature
        val report = check(fat32)
        assertFalse(report.isHealthy)
        assertTrue(report.dirtyFlagSet)
        // The expected mismatch text uses minOf(fatSectors, 64) because the checker compares at
        // most 64 FAT sectors.
        assertEquals(
            listOf(
                CheckSeverity.Warning to "Backup boot sector",
                CheckSeverity.Warning to "FSInfo sector signatures are invalid.",
                CheckSeverity.Warning to "Volume dirty flag is set",
                CheckSeverity.Error to "FAT1 and FAT2 mismatch across 1 of ${minOf(fatSectors, 64)} checked sectors.",
            ),
            problems(report),
        )
        // The dirty flag is cleared through a writable device. A fresh read-only check afterwards
        // must then see it clear.
        assertTrue(FileBlockDevice(image).use { FileSystemHealthChecker(it).clearDirtyFlag(fat32) })
        assertFalse(check(fat32).dirtyFlagSet)
    }

    @Test
    fun `exFAT dirty flag, boot checksum and an unknown filesystem are reported`() {
        val exfat = starts[1]
        patch(image, exfat * 512 + 106, 0x02) // VolumeFlags: dirty, outside the checksum but not the backup
        val backup = CheckSeverity.Warning to "exFAT backup boot sector differs from main boot sector."
        val dirty = CheckSeverity.Warning to "exFAT volume dirty flag is set"
        // Only the main boot sector was patched, so it now differs from the backup. There is no
        // checksum error, because VolumeFlags is excluded from the boot-region checksum.
        assertEquals(listOf(backup, dirty), problems(check(exfat)))

        patch(image, exfat * 512 + 300, 0x90) // boot code, inside the checksum
        assertEquals(listOf(CheckSeverity.Error to "exFAT boot region checksum mismatch", backup, dirty), problems(check(exfat)))
        // The FAT16 volume gives a single Error naming its start LBA, with no other findings.
        assertEquals(listOf(CheckSeverity.Error to "Unrecognized boot sector signature at LBA ${starts[2]}"), problems(check(starts[2])))
    }
}
