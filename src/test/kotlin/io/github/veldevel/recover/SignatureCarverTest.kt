/*
 * Tests signature carving on a raw image: real JPEG, PNG, PDF and ZIP files placed in free space
 * are found with their offsets and sizes and extracted exactly, and the end-marker rules hold.
 */
package io.github.veldevel.recover

import io.github.veldevel.readOnly
import io.github.veldevel.tempFile
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class SignatureCarverTest {
    /**
     * Writes each byte array at its offset in a fresh image; the bytes between them are left as
     * tempFile made them.
     */
    private fun image(vararg files: Pair<Long, ByteArray>): File = tempFile(4).also { image ->
        RandomAccessFile(image, "rw").use { raf -> files.forEach { (at, bytes) -> raf.seek(at); raf.write(bytes) } }
    }

    /**
     * Pairs every found item with the bytes extract writes for it, collected in memory.
     */
    private fun carve(image: File) = readOnly(image) { device ->
        val carver = SignatureCarver(device)
        carver.scan().map { it to ByteArrayOutputStream().also { out -> carver.extract(it, out) }.toByteArray() }
    }

    private fun picture(format: String) = ByteArrayOutputStream().also { out ->
        val picture = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 4, 0x336699) }
        ImageIO.write(picture, format, out)
    }.toByteArray()

    @Test
    fun `JPEG, PNG, PDF and ZIP in free space are carved with their offsets and sizes`() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.setComment("made by a test")
                zip.putNextEntry(ZipEntry("notes.txt"))
                zip.write("carved ".repeat(200).toByteArray())
            }
        }.toByteArray()
        // The PNG starts 0x200 bytes past 0x20000, off a 64 KiB boundary, while the other three
        // start on one.
        val files = listOf(
            0x10000L to picture("jpg"),
            0x20200L to picture("png"),
            0x30000L to "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF".toByteArray(),
            0x40000L to zip,
        )
        val carved = carve(image(*files.toTypedArray()))

        // Expected extension, offset and size for each file, in offset order, against what the
        // carver reports.
        assertEquals(
            listOf("jpg", "png", "pdf", "zip").zip(files) { ext, (at, bytes) -> Triple(ext, at, bytes.size.toLong()) },
            carved.map { (c, _) -> Triple(c.extension, c.byteOffset, c.sizeBytes) },
        )
        // Each carved file must match the original byte for byte.
        carved.zip(files).forEach { (found, file) -> assertContentEquals(file.second, found.second) }
    }

    @Test
    fun `end markers across a read boundary, a missing trailer and header-declared sizes`() {
        // The JPEG trailer straddles the carver's 64 KiB read chunks.
        val longJpeg = ByteArray(65_537).apply { this[0] = -1; this[1] = 0xD8.toByte(); this[2] = -1; this[3] = 0xE0.toByte() }
            .apply { this[65_535] = -1; this[65_536] = 0xD9.toByte() }
        // A PNG whose IEND never comes is dropped.
        val cutPng = picture("png").let { it.copyOf(it.size - 12) }
        // A WAV takes its size from the RIFF header, data after it notwithstanding.
        val wav = ByteArray(100).apply {
            "RIFF".toByteArray().copyInto(this)
            // The RIFF size field of 60 counts the bytes after the 8-byte RIFF header, so the
            // carved size is 60 + 8 = 68 of the 100 bytes written.
            this[4] = 60
            "WAVE".toByteArray().copyInto(this, 8)
        }
        // The cut PNG at 0x30000 lacks its IEND chunk, since the 12 bytes taken off are that
        // chunk's length, type and CRC fields.
        val carved = carve(image(0x1000L to longJpeg, 0x30000L to cutPng, 0x40000L to wav))

        // Only the JPEG and WAV are expected: the JPEG's FF D9 sits at bytes 65,535 and 65,536,
        // giving 65,537 with the trailer included, and the cut PNG is absent.
        assertEquals(
            listOf(Triple("jpg", 0x1000L, 65_537L), Triple("wav", 0x40000L, 68L)),
            carved.map { (c, _) -> Triple(c.extension, c.byteOffset, c.sizeBytes) },
        )
        // The JPEG comes back whole, trailer included.
        assertContentEquals(longJpeg, carved[0].second)
    }
}
