/*
 * Tests the read-only volumes end to end on images that this project's formatters and the Linux
 * tools made, with files written and deleted by those tools: directory listing, long names,
 * cluster chains, NTFS runlists, and deleted files read back.
 */
package io.github.veldevel.fs

import io.github.veldevel.bytesOf
import io.github.veldevel.example.main
import io.github.veldevel.patch
import io.github.veldevel.readOnly
import io.github.veldevel.tempFile
import io.github.veldevel.tool
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Each test compares bytes read through ReadOnlyVolumeOpener against the host bytes that the tools
 * wrote in.
 */
class ReadOnlyVolumeTest {
    /**
     * Byte i is i*seed mod 251. Since 251 does not divide 512, a sector or cluster read from the
     * wrong place fails the content comparison.
     */
    private fun pattern(size: Int, seed: Int) = ByteArray(size) { (it * seed % 251).toByte() }

    private fun hostFile(bytes: ByteArray) = tempFile().apply { writeBytes(bytes) }

    @Test
    fun `FAT32 from the partition job lists, reads a fragmented chain, long names and a deleted file`() {
        val image = tempFile()
        main(arrayOf("partition", image.path, "70", "mbr", "fat32:FILES:64"))
        // mtools' "@@1M" addresses the volume at a 1 MiB byte offset, which is LBA 2048. This is
        // the same start passed to open below.
        val volume = "${image.path}@@1M"
        val small = pattern(8192, 7)
        val fragmented = pattern(40000, 11)
        val gone = pattern(3000, 13)
        tool("mmd", "-i", volume, "::/Docs")
        tool("mcopy", "-i", volume, hostFile(small).path, "::/Alpha.bin")
        tool("mcopy", "-i", volume, hostFile(small).path, "::/b.bin")
        tool("mcopy", "-i", volume, hostFile(gone).path, "::/Docs/Gone away.txt")
        tool("mdel", "-i", volume, "::/b.bin")
        // An unknown next-free hint makes mtools fill the gap b.bin left, so the file is fragmented.
        patch(image, (2048 + 1) * 512L + 492, 0xFF, 0xFF, 0xFF, 0xFF)
        // With the next-free hint reset, the 40000-byte file first fills the 8192-byte gap that
        // b.bin left, then continues further on. That gives the chain more than one run.
        tool("mcopy", "-i", volume, hostFile(fragmented).path, "::/Docs/A rather long file name.data")
        tool("mdel", "-i", volume, "::/Docs/Gone away.txt")
        // mshowfat prints each cluster run in angle brackets, so more than one '<' means the file
        // is fragmented.
        assertTrue(tool("mshowfat", "-i", volume, "::/Docs/A rather long file name.data").trim().count { it == '<' } > 1)

        readOnly(image) { device ->
            val fat = ReadOnlyVolumeOpener.open(device, 2048)
            assertEquals("FILES", fat.volumeLabel)
            // The deleted b.bin and Gone away.txt are absent. Names come back in directory-entry
            // order with their original case.
            assertEquals(listOf("Docs" to true, "Alpha.bin" to false), fat.listDirectory().map { it.name to it.isDirectory })
            val docs = fat.listDirectory("Docs").associateBy { it.name }
            assertEquals(setOf("A rather long file name.data"), docs.keys)
            assertContentEquals(fragmented, fat.bytesOf(docs.getValue("A rather long file name.data")))
            // A deleted FAT entry has its first name character overwritten, so the file is matched
            // by its suffix only.
            val deleted = fat.listDeletedFiles().single { it.name.endsWith("one away.txt") }
            assertEquals(3000, deleted.sizeBytes)
            // Gone away.txt was deleted after the last write, so its clusters still hold the
            // original 3000 bytes.
            assertContentEquals(gone, fat.bytesOf(deleted))
        }
    }

    @Test
    fun `exFAT from mkfs_exfat lists, reads and finds a deleted file`() {
        // Made with mkfs.exfat, and files copied in and gone.txt removed through exfat-fuse, which
        // keeps wide's 60 entries in two contiguous clusters without a FAT chain.
        val image = tempFile().apply {
            writeBytes(GZIPInputStream(ReadOnlyVolumeTest::class.java.getResourceAsStream("/exfat-files.img.gz")!!).readBytes())
        }
        readOnly(image) { device ->
            val partition = ReadOnlyVolumeOpener.discoverPartitions(device).single()
            // The image has no partition table, so discovery reports the bare volume at LBA 0.
            assertEquals("exFAT" to 0L, partition.fileSystemHint to partition.startLba)
            val exfat = ReadOnlyVolumeOpener.open(device, 0)
            val root = exfat.listDirectory().associateBy { it.name }
            assertEquals(setOf("dir", "wide", "hello.txt", "Long name ÄÖ file.bin"), root.keys)
            assertContentEquals("hello exfat\n".toByteArray(), exfat.bytesOf(root.getValue("hello.txt")))
            assertContentEquals(pattern(70000, 7), exfat.bytesOf(root.getValue("Long name ÄÖ file.bin")))
            assertEquals(listOf("dir/inner.txt"), exfat.listDirectory("dir").map { it.path })
            // All 60 entries must be found, which means the reader has to follow the two
            // contiguous clusters that carry no FAT chain.
            assertEquals(60, exfat.listDirectory("wide").size)
            val deleted = exfat.listDeletedFiles().single()
            assertEquals("gone.txt", deleted.name)
            // The deleted file is 300 copies of a 13-byte line, 3900 bytes in all.
            assertContentEquals("deleted text\n".repeat(300).toByteArray(), exfat.bytesOf(deleted))
        }
    }

    @Test
    fun `NTFS from mkntfs lists resident and non-resident files and a deleted one`() {
        // 16 MiB image, formatted directly with no partition table; -Q is a quick format and -F
        // allows a plain file.
        val image = tempFile(16)
        tool("mkntfs", "-Q", "-F", "-L", "Store", image.path)
        val resident = "a small resident file\n".toByteArray()
        val large = pattern(200_000, 17)
        // 22 bytes are small enough to stay resident in the MFT record, while the 200000-byte file
        // is stored in clusters through a runlist.
        tool("ntfscp", image.path, hostFile(resident).path, "note.txt")
        tool("ntfscp", image.path, hostFile(large).path, "Große Datei.bin")
        tool("ntfscp", image.path, hostFile(pattern(5000, 3)).path, "erased.bin")

        val erased = readOnly(image) { device ->
            val ntfs = ReadOnlyVolumeOpener.open(device, 0)
            assertEquals("Store", ntfs.volumeLabel)
            val root = ntfs.listDirectory().associateBy { it.name }
            assertEquals(setOf("note.txt", "Große Datei.bin", "erased.bin"), root.keys)
            assertContentEquals(resident, ntfs.bytesOf(root.getValue("note.txt")))
            assertContentEquals(large, ntfs.bytesOf(root.getValue("Große Datei.bin")))
            // The entry id is used below as the MFT record number.
            root.getValue("erased.bin").id
        }
        // Deleting clears the in-use flag of the file's MFT record.
        val boot = ByteBuffer.wrap(File(image.path).inputStream().use { it.readNBytes(512) }).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes per sector (offset 11) times sectors per cluster (offset 13) of the NTFS boot
        // sector.
        val clusterBytes = boot.getShort(11) * boot.get(13)
        // Offset 48 of the boot sector holds the MFT's first cluster, records are taken as 1024
        // bytes, and offset 22 is the 2-byte record flags field. For example, with 4096-byte
        // clusters, the MFT at cluster 4 and record 66: 16384 + 67584 + 22 = 84006.
        patch(image, boot.getLong(48) * clusterBytes + erased * 1024 + 22, 0, 0)
        readOnly(image) { device ->
            val ntfs = ReadOnlyVolumeOpener.open(device, 0)
            // Only the flags changed, so the record still holds the name, size and runlist the
            // reader needs to recover the data.
            val deleted = ntfs.listDeletedFiles().single()
            assertEquals("erased.bin" to 5000L, deleted.name to deleted.sizeBytes)
            assertContentEquals(pattern(5000, 3), ntfs.bytesOf(deleted))
        }
        // With 4096-byte sectors the record's update sequence still guards every 512 bytes.
        val wide = tempFile(16)
        tool("mkntfs", "-Q", "-F", "-s", "4096", wide.path)
        tool("ntfscp", wide.path, hostFile(pattern(3000, 5)).path, "wide.bin")
        // single() expects the root listing to show only wide.bin, with no system files.
        readOnly(wide) { device -> ReadOnlyVolumeOpener.open(device, 0).let { assertContentEquals(pattern(3000, 5), it.bytesOf(it.listDirectory().single())) } }
    }

    @Test
    fun `NTFS runlists decode lengths, signed relative offsets and sparse runs`() {
        val runs = byteArrayOf(
            0x21, 0x10, 0x00, 0x01, // 16 clusters at LCN 256
            0x11, 0x04, 0xF0.toByte(), // 4 clusters 16 back, at 240
            0x01, 0x08, // 8 sparse clusters
            0x32, 0x00, 0x01, 0x00, 0x00, 0x01, // 256 clusters 65536 on, at 65776
            0x00,
        )
        // Each header byte gives the size of the length field (low nibble) and the offset field
        // (high nibble). Offsets are signed and relative to the previous run's LCN: 256, then 256
        // - 16 = 240. A zero-size offset marks a sparse run (-1) and leaves the base at 240, so
        // the last run is 240 + 65536 = 65776. The 0x00 byte ends the list.
        assertEquals(
            listOf(
                NtfsReadOnlyVolume.DataRun(16, 256),
                NtfsReadOnlyVolume.DataRun(4, 240),
                NtfsReadOnlyVolume.DataRun(8, -1),
                NtfsReadOnlyVolume.DataRun(256, 65776),
            ),
            NtfsReadOnlyVolume.decodeDataRuns(runs, 0, runs.size),
        )
    }
}
