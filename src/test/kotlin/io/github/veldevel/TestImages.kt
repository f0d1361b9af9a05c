/*
 * Test helpers: temporary image files, and the Linux tools that .ci/run installs (dosfstools,
 * exfatprogs, fdisk, gdisk, mtools, ntfs-3g) run on them.
 */
package io.github.veldevel

import io.github.veldevel.core.FileBlockDevice
import io.github.veldevel.fs.ReadOnlyVolume
import io.github.veldevel.fs.VolumeEntry
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.test.assertEquals

fun tempFile(sizeMiB: Int = 0): File = Files.createTempFile("veldevel-test", ".img").toFile().apply {
    deleteOnExit()
    RandomAccessFile(this, "rw").use { it.setLength(sizeMiB.toLong() shl 20) }
}

/** Runs a tool, asserts that it exits 0, and returns what it printed. */
fun tool(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    assertEquals(0, process.waitFor(), "${command.joinToString(" ")}: $output")
    return output
}

/** Copies sectors of an image into a file of their own, for tools that take a whole volume. */
fun extract(image: File, startLba: Long, sectorCount: Long): File = tempFile().also { out ->
    RandomAccessFile(image, "r").use { source ->
        source.seek(startLba * 512)
        out.writeBytes(ByteArray((sectorCount * 512).toInt()).also { source.readFully(it) })
    }
}

/** Overwrites bytes of an image at an offset. */
fun patch(image: File, offset: Long, vararg bytes: Int) = RandomAccessFile(image, "rw").use { file ->
    file.seek(offset)
    file.write(ByteArray(bytes.size) { bytes[it].toByte() })
}

fun ReadOnlyVolume.bytesOf(entry: VolumeEntry): ByteArray =
    ByteArrayOutputStream().also { readFile(entry, it) }.toByteArray()

fun <T> readOnly(image: File, body: (FileBlockDevice) -> T): T = FileBlockDevice(image, writable = false).use(body)
