/*
 * Tests the drive-health jobs as the README example joins them, against the StandInSatDrive
 * stand-in over an image file: SMART and self-test, bridge report card, surface scan, rescue copy
 * with resume, bad-sector reallocation and fake-capacity detection, and their error paths.
 */
package io.github.veldevel.health

import io.github.veldevel.check.FakeCapacityTester
import io.github.veldevel.check.FakeCapacityVerdict
import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.Progress
import io.github.veldevel.tempFile
import io.github.veldevel.usb.StandInSatDrive
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * Drives are image files of whole MiB, so 8 MiB is 16384 sectors of 512 bytes.
 */
class DriveJobsTest {
    /**
     * Listed LBAs become bad sectors of the drive. When advertisedMib is given, the drive reports
     * that size in bytes instead of the image size.
     */
    private fun drive(mib: Int = 8, vararg bad: Long, advertisedMib: Long? = null, sat: Boolean = true) =
        StandInSatDrive(tempFile(mib), advertisedSizeBytes = advertisedMib?.shl(20), satSupported = sat).apply { badSectors += bad.toList() }

    @Test
    fun `SMART report after a self-test shows pending sectors and the failing LBA`() = drive(8, 900, 700).use { drive ->
        val reader = SatSmartReader(drive)
        // Picks the self-test mode named "short", ignoring case.
        reader.executeSelfTest(SmartSelfTestMode.entries.first { it.name.equals("short", true) })
        val report = reader.readSmartReport()
        // Both bad sectors count as pending and uncorrectable. The log expects 700, the lower LBA,
        // even though 900 was added first.
        assertEquals(2L to 2L, report.pendingSectors to report.uncorrectableSectors)
        assertEquals(listOf(700L), report.selfTestLog.map { it.failingLba })
        assertContains(report.formatReport(), "Model: Stand-in SAT Disk")
    }

    @Test
    fun `bridge report card, and a bridge without ATA pass-through`() {
        drive().use { assertEquals(BridgeCapabilities(ScsiInquiryInfo("STANDIN", "SAT BRIDGE IMAGE", "0001"), true, true, true, null), BridgeReportCard(it).probe()) }
        drive(sat = false).use { drive ->
            assertEquals(false to false, BridgeReportCard(drive).probe().let { it.sat16Supported to it.sat12Supported })
            assertEquals(null, SatSmartReader(drive).detectProtocol())
            assertFailsWith<IOException> { SatSmartReader(drive).readSmartReport() }
        }
    }

    @Test
    fun `surface scan finds bad sectors with VERIFY, falls back to reads, and stops on cancel`() {
        drive(8, 5000, 5001).use { drive ->
            val report = SurfaceScanner(drive).scan()
            assertTrue(report.usedScsiVerify)
            assertEquals(16384L, report.scannedSectors)
            assertEquals(listOf(5000L, 5001L), report.badSectors.map { it.lba })
            // Both bad LBAs fall in the one bucket that starts at 4096, and no other bucket
            // reports an error.
            assertEquals(listOf(4096L), report.latencyBuckets.filter { it.hadError }.map { it.startLba })
        }
        drive(8, 10).use { drive ->
            // A failed VERIFY on the first chunk switches the scan to plain reads.
            val report = SurfaceScanner(drive).scan()
            // LBA 10 lies in the first chunk, so VERIFY fails at once and the scan falls back to
            // reads, which still find the sector.
            assertEquals(false to listOf(10L), report.usedScsiVerify to report.badSectors.map { it.lba })
            val token = CancellationToken().apply { cancel() }
            // The token is cancelled before the scan starts, so the scan throws instead of
            // returning a report.
            assertFailsWith<CancellationException> { SurfaceScanner(drive).scan(cancellationToken = token) }
        }
    }

    @Test
    fun `rescue copy writes a mapfile and resumes after cancellation`() {
        // 4 MiB is 8192 sectors, so the two mapfile lines below cover sectors 0–2047 and
        // 2048–8191.
        val data = Random(1).nextBytes(4 shl 20)
        val source = tempFile().apply { writeBytes(data) }
        val copy = File(source.path + ".copy").apply { deleteOnExit() }
        val map = File(source.path + ".map").apply { deleteOnExit() }
        StandInSatDrive(source).use { drive ->
            drive.badSectors += listOf(100L, 101L, 6000L)
            // Cancelled after its first chunk, a fresh run has saved that chunk and the rest as untried.
            val first = CancellationToken()
            assertFailsWith<CancellationException> { RescueCopier(drive).rescue(copy, map, first) { first.cancel() } }
            // The first chunk holds bad sectors 100 and 101 and is marked '*'; the untried rest is
            // marked '?'.
            assertContains(map.readText(), "0\t2048\t*\n2048\t6144\t?")
            val token = CancellationToken()
            assertFailsWith<CancellationException> {
                // This run is cancelled only when progress reaches the Verifying phase, so the
                // whole forward pass is recorded first.
                RescueCopier(drive).rescue(copy, map, token) { if (it.phase == Progress.Phase.Verifying) token.cancel() }
            }
            // The forward pass is saved; the failed chunks wait for the sector pass.
            assertContains(map.readText(), "0\t2048\t*")
            val result = RescueCopier(drive).rescue(copy, map)
            // Adjacent bad sectors 100 and 101 merge into one range of 2; sector 6000 stands
            // alone.
            assertEquals(listOf(100L to 2L, 6000L to 1L), result.badSectorRanges.map { it.startSector to it.sectorCount })
            assertEquals(data.size - 3L * 512 to 0L, result.rescuedBytes to result.remainingBytes)
        }
        val copied = copy.readBytes()
        // Unreadable sectors are expected as zeros in the copy, while every other byte must match
        // the source.
        for (lba in listOf(100, 101, 6000)) data.fill(0, lba * 512, lba * 512 + 512)
        assertContentEquals(data, copied)
    }

    @Test
    fun `reallocation needs the code, then rewrites the bad sectors`() = drive(8, 3000, 3001).use { drive ->
        val reader = SatSmartReader(drive)
        val identify = reader.readIdentify(reader.detectProtocol()!!)
        val reallocator = BadSectorReallocator(drive, reader)
        // The LBAs found by the scan become the targets. allowZeroUnreadable = true lets the job
        // overwrite sectors that cannot be read.
        val challenge = reallocator.buildChallenge(identify, reallocator.extractDiscoveredLbas(SurfaceScanner(drive).scan(), null), allowZeroUnreadable = true)
        assertEquals(listOf(3000L, 3001L), challenge.targetLbas)
        // A code other than the challenge's own is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { reallocator.executeConfirmed(identify, challenge, "0000") }

        val result = reallocator.executeConfirmed(identify, challenge, challenge.confirmationCode)
        assertEquals(2, result.zeroedUnreadableSectors)
        assertEquals(SmartErrorSnapshot(2, 0, 0), result.smartAfter)
        // After reallocation, a new scan finds no bad sectors.
        assertEquals(emptyList(), SurfaceScanner(drive).scan().badSectors)
    }

    @Test
    fun `fake capacity is found on a wrapping drive and a genuine one passes`() {
        drive(8, advertisedMib = 256).use { drive ->
            val report = FakeCapacityTester(drive).quickProbe()
            // The image is 8 MiB but reports 256 MiB, and the tester measures the usable size as
            // the real 8 MiB.
            assertEquals(FakeCapacityVerdict.CounterfeitWraparound, report.verdict)
            assertEquals(8L shl 20, report.usableBytes)
        }
        // A real size that is not a power of two: probes above it wrap away from LBA 0.
        drive(12, advertisedMib = 256).use { assertEquals(12L shl 20, FakeCapacityTester(it).quickProbe().usableBytes) }
        // Without an advertised size, the drive reports its real 8 MiB and is judged Genuine.
        drive(8).use { assertEquals(FakeCapacityVerdict.Genuine, FakeCapacityTester(it).quickProbe().verdict) }
    }
}
