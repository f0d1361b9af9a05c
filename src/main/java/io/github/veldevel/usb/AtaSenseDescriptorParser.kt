/*
 * Finds the ATA Status Return descriptor (type 0x09) in descriptor-format sense data (response
 * code 0x72 or 0x73) and returns the ATA registers it carries. Any other sense data gives null.
 */
package io.github.veldevel.usb

/** ATA output registers from a pass-through reply; the low byte of each. */
data class AtaReturnRegisters(
    val lbaMid: Int,
    val lbaHigh: Int,
)

object AtaSenseDescriptorParser {
    fun parse(sense: ByteArray): AtaReturnRegisters? {
        if (sense.size < 8 || (sense[0].toInt() and 0x7F) !in 0x72..0x73) return null
        // Descriptors follow the 8-byte header, and byte 7 gives their total length.
        val end = minOf(sense.size, 8 + (sense[7].toInt() and 0xFF))
        var offset = 8
        while (offset + 2 <= end) {
            val type = sense[offset].toInt() and 0xFF
            val length = sense[offset + 1].toInt() and 0xFF
            if (type == 0x09 && length >= 12 && offset + 14 <= end) {
                return AtaReturnRegisters(
                    lbaMid = sense[offset + 9].toInt() and 0xFF,
                    lbaHigh = sense[offset + 11].toInt() and 0xFF,
                )
            }
            offset += 2 + length
        }
        return null
    }
}
