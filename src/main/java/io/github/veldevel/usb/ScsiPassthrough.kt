/*
 * Sends one SCSI command block to a drive. For a data-in command the reply lands in buffer, for
 * a data-out command buffer is sent; length is the transfer size and 0 means no data phase.
 */
package io.github.veldevel.usb

interface ScsiPassthrough {
    fun execute(cdb: ByteArray, buffer: ByteArray?, length: Int, dataIn: Boolean): ScsiTransferResult
}

/**
 * The outcome of one command: passed is true for GOOD status, cswStatus is the status of the
 * command (0 passed, 1 failed, 2 phase error), and senseBytes holds the sense data of a failed
 * or CHECK CONDITION reply, or nothing.
 */
data class ScsiTransferResult(
    val passed: Boolean,
    val bytesTransferred: Int,
    val cswStatus: Int,
    val senseBytes: ByteArray,
)
