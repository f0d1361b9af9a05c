/*
 * Tests the partition job as the README example runs it: a table written and each partition
 * formatted, then checked by fdisk/gdisk and fsck, and by ReadOnlyVolumeOpener; and the planner's
 * error paths.
 */
package io.github.veldevel.partition

import io.github.veldevel.example.main
import io.github.veldevel.extract
import io.github.veldevel.fs.ReadOnlyVolumeOpener
import io.github.veldevel.readOnly
import io.github.veldevel.tempFile
import io.github.veldevel.tool
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class PartitionJobTest {
    @Test
    fun `MBR partitions formatted as FAT16, FAT32 and exFAT pass sfdisk and fsck and are found`() {
        val image = tempFile()
        // Three specs of size 40, 100 and 120 (260 in all) are placed in an image of size 300
        // under an MBR table.
        main(arrayOf("partition", image.path, "300", "mbr", "fat16:SMALL:40", "fat32:MIDDLE:100", "exfat:LARGE:120"))

        // The start and size of each entry are taken from sfdisk's dump, in table order, as the
        // positions discovery must match.
        val starts = Regex("start=\\s*(\\d+), size=\\s*(\\d+)").findAll(tool("sfdisk", "--dump", image.path))
            .map { it.groupValues[1].toLong() to it.groupValues[2].toLong() }.toList()
        // onEach returns the discovered list unchanged while opening each non-FAT16 volume and
        // listing its root, so a volume that cannot be read fails here; the FAT16 one is only
        // discovered.
        val found = readOnly(image) { device ->
            ReadOnlyVolumeOpener.discoverPartitions(device).onEach { p ->
                if (p.fileSystemHint != "FAT16") ReadOnlyVolumeOpener.open(device, p.startLba).listDirectory()
            }
        }
        // Discovery must report the same start and sector count as sfdisk for every partition, in
        // the same order.
        assertEquals(starts, found.map { it.startLba to it.sectorCount })
        assertEquals(listOf("FAT16", "FAT32", "exFAT"), found.map { it.fileSystemHint })
        val volumes = found.map { extract(image, it.startLba, it.sectorCount).path }
        // -n makes each check report without repairing anything.
        tool("fsck.vfat", "-n", volumes[0])
        tool("fsck.vfat", "-n", volumes[1])
        tool("fsck.exfat", "-n", volumes[2])
        // fatlabel's output ends in a line break, hence the trim.
        assertEquals("SMALL", tool("fatlabel", volumes[0]).trim())
        assertEquals("MIDDLE", tool("fatlabel", volumes[1]).trim())
        assertContains(tool("exfatlabel", volumes[2]), "LARGE")
    }

    @Test
    fun `GPT partitions pass sgdisk and fsck and are found`() {
        val image = tempFile()
        main(arrayOf("partition", image.path, "200", "gpt", "fat32:BOOT:64", "exfat:DATA:80"))

        assertContains(tool("sgdisk", "-v", image.path), "No problems found")
        val found = readOnly(image) { ReadOnlyVolumeOpener.discoverPartitions(it) }
        assertEquals(listOf("GPT" to "FAT32", "GPT" to "exFAT"), found.map { it.partitionTable to it.fileSystemHint })
        // sgdisk -i 2 describes the second partition; the trailing space keeps a start such as
        // 2048 from matching 20480.
        assertContains(tool("sgdisk", "-i", "2", image.path), "First sector: ${found[1].startLba} ")
        tool("fsck.vfat", "-n", extract(image, found[0].startLba, found[0].sectorCount).path)
        tool("fsck.exfat", "-n", extract(image, found[1].startLba, found[1].sectorCount).path)
    }

    @Test
    fun `planner refuses too many partitions and a plan larger than the device`() {
        // Each call plans FAT32 partitions of the given MiB on a 100 MiB device, which is 204,800
        // sectors of 512 bytes.
        fun plan(table: PartitionTableType, vararg mib: Long) = MultiPartitionPlanner.create(
            deviceSizeBytes = 100L shl 20,
            blockSize = 512,
            tableType = table,
            specs = mib.map { MultiPartitionSpec(FileSystemType.Fat32, "P", it shl 20) },
        )
        // Five 10 MiB partitions take only 50 MiB, so the refusal can come only from their number,
        // five, on MBR.
        assertFailsWith<IllegalArgumentException> { plan(PartitionTableType.Mbr, 10, 10, 10, 10, 10) }
        // The first partition alone, at 120 MiB, is larger than the 100 MiB device.
        assertFailsWith<IllegalArgumentException> { plan(PartitionTableType.Gpt, 120, 10) }
        // The last partition alone is cut to the space that is left.
        assertEquals(79839, plan(PartitionTableType.Gpt, 60, 60).partitions.last().plan.sectorCount)
    }
}
