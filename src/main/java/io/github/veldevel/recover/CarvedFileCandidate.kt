/*
 * Describes one carved file by its discovery number, extension, starting byte offset and length,
 * and derives its output name.
 */
package io.github.veldevel.recover

/** A carved deleted-file candidate on the device, located by its file signatures. */
data class CarvedFileCandidate(
    val index: Int,
    val extension: String,
    val byteOffset: Long,
    val sizeBytes: Long,
) {
    /**
     * Example: index 7, byteOffset 4096 and extension "jpg" give "carved_00007_off_4096.jpg".
     */
    val suggestedFileName: String
        get() = "carved_${index.toString().padStart(5, '0')}_off_$byteOffset.$extension"
}
