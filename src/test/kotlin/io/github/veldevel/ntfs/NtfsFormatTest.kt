/*
 * Tests NTFS formatting through mkntfs: the README example's partition job, read back by
 * NtfsReadOnlyVolume and ntfs-3g's tools, and a tool that fails.
 */
package io.github.veldevel.ntfs

import io.github.veldevel.core.FileBlockDevice
import io.github.veldevel.example.main
import io.github.veldevel.extract
import io.github.veldevel.fs.ReadOnlyVolumeOpener
import io.github.veldevel.partition.FileSystemType
import io.github.veldevel.partition.MultiPartitionPlanner
import io.github.veldevel.partition.MultiPartitionSpec
import io.github.veldevel.partition.PartitionTableType
import io.github.veldevel.readOnly
import io.github.veldevel.tempFile
import io.github.veldevel.tool
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class NtfsFormatTest {
    @Test
    fun `an NTFS partition made through mkntfs opens and passes ntfsinfo`() {
        val image = tempFile()
        // Each partition spec reads as type:label:size, so this asks for one NTFS partition
        // labelled Archive, of size 60, in an MBR image of size 80.
        main(arrayOf("partition", image.path, "80", "mbr", "ntfs:Archive:60"))

        // single() fails the test unless discovery finds exactly one partition; its start and
        // length are reused by every later check.
        val partition = readOnly(image) { ReadOnlyVolumeOpener.discoverPartitions(it) }.single()
        assertEquals("NTFS", partition.fileSystemHint)
        readOnly(image) { device ->
            val volume = ReadOnlyVolumeOpener.open(device, partition.startLba)
            assertEquals("Archive", volume.volumeLabel)
            // A freshly formatted volume must show an empty root directory.
            assertEquals(emptyList(), volume.listDirectory())
        }
        // The partition's sectors, from startLba for sectorCount, are copied to a file of their
        // own so ntfs-3g's tools see a bare volume rather than the partitioned image.
        val volume = extract(image, partition.startLba, partition.sectorCount).path
        assertContains(tool("ntfsinfo", "-m", volume), "Volume Name: Archive")
        // The output is not inspected; only that the call returns is tested.
        tool("ntfsls", volume)
    }

    @Test
    fun `a tool that exits non-zero is reported and its temporary image removed`() {
        val tools = Files.createTempDirectory("veldevel-tools").toFile()
        val cache = Files.createTempDirectory("veldevel-cache").toFile()
        // The tools directory gets a script named librufidmkntfs.so that prints 'bad sector count'
        // to stderr and exits with code 3, so the formatter runs a program that fails.
        File(tools, "librufidmkntfs.so").apply { writeText("#!/bin/sh\necho 'bad sector count' >&2\nexit 3\n") }
            .setExecutable(true)
        // 32 shl 20 is a 32 MiB device holding one 16 MiB NTFS partition in an MBR table; only
        // that partition's plan goes to the formatter.
        val plan = MultiPartitionPlanner.create(
            deviceSizeBytes = 32L shl 20,
            blockSize = 512,
            tableType = PartitionTableType.Mbr,
            specs = listOf(MultiPartitionSpec(FileSystemType.Ntfs, "X", 16L shl 20)),
        ).partitions.single().plan

        val error = FileBlockDevice(tempFile(32)).use { device ->
            assertFailsWith<IOException> { NativeStandaloneNtfsFormatter(tools, cache).formatPartition(device, plan, "X") }
        }
        // The message must carry both the exit code and the script's stderr text.
        assertContains(error.message!!, "exit code 3: bad sector count")
        // After the failure no .img file may remain in the cache directory.
        assertTrue(cache.listFiles()!!.none { it.name.endsWith(".img") })
    }
}
