/*
 * The README's example: runs one job of the library on a disk image file. The storage jobs work
 * on the image through FileBlockDevice; the drive-health jobs see the image as a USB drive through
 * the StandInSatDrive stand-in, whose bad sectors are given with --bad=LBA,LBA,...
 */
package io.github.veldevel.example

import io.github.veldevel.check.FakeCapacityTester
import io.github.veldevel.check.FileSystemHealthChecker
import io.github.veldevel.core.FileBlockDevice
import io.github.veldevel.format.ExFatVolumeBuilder
import io.github.veldevel.format.Fat16Formatter
import io.github.veldevel.format.Fat32VolumeBuilder
import io.github.veldevel.fs.ReadOnlyVolumeOpener
import io.github.veldevel.health.BadSectorReallocator
import io.github.veldevel.health.BridgeReportCard
import io.github.veldevel.health.RescueCopier
import io.github.veldevel.health.SatSmartReader
import io.github.veldevel.health.SmartSelfTestMode
import io.github.veldevel.health.SurfaceScanner
import io.github.veldevel.ntfs.NativeStandaloneNtfsFormatter
import io.github.veldevel.partition.FileSystemType
import io.github.veldevel.partition.MultiPartitionPlanner
import io.github.veldevel.partition.MultiPartitionSpec
import io.github.veldevel.partition.PartitionTableType
import io.github.veldevel.recover.SignatureCarver
import io.github.veldevel.usb.StandInSatDrive
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

/**
 * Command-line entry point that runs one job of the library on a disk image file. main removes
 * every option starting with --, collects the --bad= LBAs, and sends ls, cat, carve and check to
 * read-only FileBlockDevice views of the image. It sends partition to a writable view and every
 * other command to drive, which opens the image as a StandInSatDrive seeded with those LBAs.
 * partition builds and checks the whole plan before it opens the image, then writes the table
 * sectors and formats each partition.
 */
private const val USAGE = """usage: <command> IMAGE [arguments]
  partition IMAGE SIZE_MIB mbr|gpt FS:LABEL:SIZE_MIB...  create IMAGE, write the table, format
                                     each partition (FS: fat16, fat32, exfat, ntfs)
  ls IMAGE [PATH]                    partitions, a directory of each, and deleted files
  cat IMAGE PARTITION PATH OUT       copy a file (or a deleted one) out of a partition
  carve IMAGE [OUT_DIR]              find files by signature, and extract them
  check IMAGE                        filesystem health of each partition
  smart IMAGE [short|extended]       SMART report, after a self-test if one is named
  bridge IMAGE                       USB bridge report card
  scan IMAGE                         surface scan
  rescue IMAGE COPY MAPFILE          rescue copy, resumable through MAPFILE
  realloc IMAGE                      rewrite the bad sectors a scan finds (asks for a code)
  fakecap IMAGE ADVERTISED_MIB       fake-capacity probe of a drive claiming that size
options: --bad=LBA,... bad sectors of the stand-in drive"""

/**
 * An unknown command falls through to drive, whose own else branch prints the usage and exits with
 * status 2, the same status as too few arguments.
 */
fun main(arguments: Array<String>) {
    // --bad=12, 40,,7 yields [12, 40, 7]: blank items are dropped and each item is trimmed, and a
    // non-numeric item throws NumberFormatException before any command runs. Only the first --bad=
    // option is read.
    val bad = arguments.firstOrNull { it.startsWith("--bad=") }?.substringAfter('=')
        ?.split(',')?.filter { it.isNotBlank() }?.map { it.trim().toLong() }.orEmpty()
    // Because options are filtered out, args[0] is the command and args[1] the image wherever the
    // options appear.
    val args = arguments.filterNot { it.startsWith("--") }
    if (args.size < 2) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    val image = File(args[1])
    when (args[0]) {
        "partition" -> partition(image, args[2].toLong() shl 20, args[3], args.drop(4))
        "ls" -> FileBlockDevice(image, writable = false).use { device ->
            for (p in ReadOnlyVolumeOpener.discoverPartitions(device)) {
                println("#${p.index} ${p.partitionTable} LBA ${p.startLba} +${p.sectorCount} ${p.fileSystemHint} ${p.label ?: ""}")
                // A partition that fails to open as a volume is still printed, then skipped; a
                // directory listing that throws prints no entries for that partition.
                val volume = runCatching { ReadOnlyVolumeOpener.open(device, p.startLba) }.getOrNull() ?: continue
                runCatching { volume.listDirectory(args.getOrElse(2) { "" }) }.getOrDefault(emptyList()).forEach { println("  ${if (it.isDirectory) "d" else "-"} ${it.sizeBytes}\t${it.path}") }
                volume.listDeletedFiles().forEach { println("  deleted ${it.sizeBytes}\t${it.path}") }
            }
        }
        "cat" -> FileBlockDevice(image, writable = false).use { device ->
            val p = ReadOnlyVolumeOpener.discoverPartitions(device).first { it.index == args[2].toInt() }
            val volume = ReadOnlyVolumeOpener.open(device, p.startLba)
            // Slashes at both ends are trimmed, so /DIR/FILE.TXT becomes DIR/FILE.TXT and DIR is
            // the directory listed below.
            val path = args[3].trim('/')
            // Live entries come before deleted files in the joined list, so a live file wins over
            // a deleted one with the same path; the full path is matched case-insensitively.
            val entry = (volume.listDirectory(path.substringBeforeLast('/', "")) + volume.listDeletedFiles())
                .first { it.path.equals(path, ignoreCase = true) }
            // The output file is created or truncated before readFile runs, and use closes it even
            // when reading throws.
            File(args[4]).outputStream().use { volume.readFile(entry, it) }
        }
        "carve" -> FileBlockDevice(image, writable = false).use { device ->
            val carver = SignatureCarver(device)
            for (candidate in carver.scan()) {
                println("${candidate.suggestedFileName}\t${candidate.sizeBytes} bytes")
                // Without OUT_DIR each candidate is only printed; with it, each file is written
                // under its suggested name, so two candidates with the same name overwrite each
                // other.
                val dir = args.getOrNull(2)?.let { File(it).apply { mkdirs() } } ?: continue
                File(dir, candidate.suggestedFileName).outputStream().use { carver.extract(candidate, it) }
            }
        }
        "check" -> FileBlockDevice(image, writable = false).use { device ->
            for (p in ReadOnlyVolumeOpener.discoverPartitions(device)) {
                // A new checker is built for each partition, all reading the one shared device.
                val report = FileSystemHealthChecker(device).checkPartition(p.startLba)
                println("#${p.index} ${report.fileSystem} healthy=${report.isHealthy} dirty=${report.dirtyFlagSet}")
                report.findings.forEach { println("  ${it.severity}: ${it.message}") }
            }
        }
        else -> drive(args[0], image, args.drop(2), bad)
    }
}

private fun drive(command: String, image: File, args: List<String>, bad: List<Long>) {
    // Only fakecap takes a size in MiB, turned into bytes: 64 becomes 64 shl 20 = 67108864.
    val advertised = if (command == "fakecap") args[0].toLong() shl 20 else null
    StandInSatDrive(image, advertisedSizeBytes = advertised).use { drive ->
        drive.badSectors += bad
        when (command) {
            "smart" -> {
                val reader = SatSmartReader(drive)
                // The mode name must match a SmartSelfTestMode entry case-insensitively, or first
                // throws before the report is read; with no mode the report is read without a
                // test.
                args.firstOrNull()?.let { mode -> reader.executeSelfTest(SmartSelfTestMode.entries.first { it.name.equals(mode, true) }) }
                print(reader.readSmartReport().formatReport())
            }
            "bridge" -> print(BridgeReportCard(drive).probe().formatReport())
            "scan" -> {
                // The lambda reads drive.temperatureCelsius each time the scanner calls it, not
                // once at the start.
                val report = SurfaceScanner(drive, temperatureProvider = { drive.temperatureCelsius }).scan()
                println("scanned ${report.scannedSectors} sectors, verify=${report.usedScsiVerify}, average ${report.averageLatencyMs} ms, max ${report.maxLatencyMs} ms")
                report.badSectors.forEach { println("  bad LBA ${it.lba}: ${it.message}") }
            }
            "rescue" -> {
                // args[0] is the copy file and args[1] the map file; a missing one throws
                // IndexOutOfBoundsException.
                val result = RescueCopier(drive).rescue(File(args[0]), File(args[1]))
                println("rescued ${result.rescuedBytes} of ${result.totalBytes} bytes, bad ${result.badBytes}, remaining ${result.remainingBytes}")
                result.badSectorRanges.forEach { println("  bad sectors ${it.startSector} +${it.sectorCount}") }
            }
            "realloc" -> {
                val reader = SatSmartReader(drive)
                // Without a detected pass-through protocol the command stops with
                // IllegalStateException before any scan runs.
                val identify = reader.readIdentify(reader.detectProtocol() ?: error("No SAT pass-through."))
                val reallocator = BadSectorReallocator(drive, reader)
                val lbas = reallocator.extractDiscoveredLbas(SurfaceScanner(drive).scan(), null)
                // return println(...) prints the message and leaves drive, so no challenge is
                // built when the scan finds nothing.
                if (lbas.isEmpty()) return println("No bad sectors found.")
                val challenge = reallocator.buildChallenge(identify, lbas, allowZeroUnreadable = true)
                println(challenge.promptMessage())
                // The line typed on standard input is checked against the challenge; readln throws
                // when input has ended.
                println(reallocator.executeConfirmed(identify, challenge, readln()))
            }
            "fakecap" -> println(FakeCapacityTester(drive).quickProbe())
            else -> {
                System.err.println(USAGE)
                exitProcess(2)
            }
        }
    }
}

private fun partition(image: File, sizeBytes: Long, table: String, specs: List<String>) {
    val plan = MultiPartitionPlanner.create(
        deviceSizeBytes = sizeBytes,
        blockSize = 512,
        tableType = if (table == "gpt") PartitionTableType.Gpt else PartitionTableType.Mbr,
        specs = specs.map { spec ->
            val (fs, label, mib) = spec.split(':')
            // Each spec is FS:LABEL:SIZE_MIB, so fat32:DATA:100 becomes Fat32, DATA and 104857600
            // bytes; fewer than three parts throws during destructuring, and any extra parts are
            // ignored.
            val type = FileSystemType.entries.first { it.name.equals(fs, ignoreCase = true) }
            MultiPartitionSpec(type, label, mib.toLong() shl 20)
        },
    )
    // The image is opened writable and set to exactly sizeBytes, which grows or truncates an
    // existing file.
    FileBlockDevice(image, sizeBytes = sizeBytes).use { device ->
        fun put(lba: Long, bytes: ByteArray) = device.apply { seek(lba * 512) }.write(bytes, 0, bytes.size)
        if (plan.tableType == PartitionTableType.Gpt) {
            val gpt = MultiPartitionPlanner.buildGptBundle(plan)
            put(0L, gpt.protectiveMbr)
            put(gpt.geometry.primaryHeaderLba, gpt.primaryHeader)
            put(gpt.geometry.primaryEntriesLba, gpt.entries)
            // The same entry array is written twice, at the primary and backup entry LBAs from the
            // plan's geometry.
            put(gpt.geometry.backupEntriesLba, gpt.entries)
            put(gpt.geometry.backupHeaderLba, gpt.backupHeader)
        } else {
            put(0L, MultiPartitionPlanner.buildMbrSector(plan))
        }
        // Partitions are formatted one at a time, in plan order, after the table is written.
        for (partition in plan.partitions) {
            when (partition.plan.fileSystemType) {
                FileSystemType.Fat16 -> Fat16Formatter(device).format(partition.plan, partition.label)
                FileSystemType.Fat32 -> Fat32VolumeBuilder(partition.plan, partition.label).format(device)
                FileSystemType.ExFat -> ExFatVolumeBuilder(partition.plan, partition.label).format(device)
                // ntfsToolDir runs once for each NTFS partition, so each one makes its own
                // temporary folder.
                FileSystemType.Ntfs -> NativeStandaloneNtfsFormatter(ntfsToolDir(), File(System.getProperty("java.io.tmpdir")))
                    .formatPartition(device, partition.plan, partition.label)
                else -> error("${partition.plan.fileSystemType} is not formatted here.")
            }
        }
        // A single flush after all partitions syncs the file, since FileBlockDevice.flush calls
        // sync on its descriptor.
        device.flush()
    }
    println("wrote ${plan.tableType} with ${plan.partitions.size} partitions to $image")
}

/** A folder where the formatter's bundled tool name links to the system's mkntfs. */
private fun ntfsToolDir(): File {
    // The first executable path in the list wins; when none is executable the command stops with
    // IllegalStateException.
    val mkntfs = listOf("/usr/sbin/mkntfs", "/sbin/mkntfs", "/usr/bin/mkntfs").map(::File).firstOrNull { it.canExecute() }
        ?: error("mkntfs not found; install ntfs-3g.")
    // deleteOnExit removes files in reverse order of registration, so the link registered later
    // goes first and leaves the folder empty to be deleted.
    val dir = Files.createTempDirectory("veldevel-tools").toFile().apply { deleteOnExit() }
    // createSymbolicLink throws when the file system cannot create symbolic links.
    Files.createSymbolicLink(File(dir, "librufidmkntfs.so").toPath(), mkntfs.toPath()).toFile().deleteOnExit()
    return dir
}
