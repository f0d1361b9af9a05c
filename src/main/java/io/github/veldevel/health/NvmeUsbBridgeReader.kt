/*
 * Looks for an NVMe drive behind a USB bridge. It sends an NVMe IDENTIFY CONTROLLER command
 * (admin opcode 0x06, CNS 1) in each vendor's pass-through form, in NvmeBridgeProtocol order,
 * and reports the first protocol whose reply passes with a full 4096-byte identify page carrying
 * a PCI vendor ID. Realtek and ASMedia bridges share the 0xE6 form, so such a bridge is reported
 * as the first of the two.
 */
package io.github.veldevel.health

import io.github.veldevel.usb.ScsiPassthrough

class NvmeUsbBridgeReader(private val passthrough: ScsiPassthrough) {
    fun detectBridge(): NvmeBridgeProtocol? = NvmeBridgeProtocol.entries.firstOrNull { protocol ->
        val page = ByteArray(IDENTIFY_BYTES)
        val result = runCatching { passthrough.execute(identifyCdb(protocol), page, IDENTIFY_BYTES, true) }.getOrNull()
        result != null && result.passed && result.bytesTransferred >= IDENTIFY_BYTES &&
            (page[0].toInt() or page[1].toInt()) != 0
    }

    private fun identifyCdb(protocol: NvmeBridgeProtocol): ByteArray = when (protocol) {
        NvmeBridgeProtocol.Realtek, NvmeBridgeProtocol.ASMedia -> ByteArray(16).also { cdb ->
            cdb[0] = 0xE6.toByte()
            cdb[1] = NVME_ADMIN_IDENTIFY
            cdb[3] = CNS_CONTROLLER
        }
        // JMicron marks an NVMe admin command with 0x80 and gives the transfer length big-endian.
        NvmeBridgeProtocol.JMicron -> ByteArray(12).also { cdb ->
            cdb[0] = 0xA1.toByte()
            cdb[1] = 0x80.toByte()
            cdb[2] = NVME_ADMIN_IDENTIFY
            cdb[3] = CNS_CONTROLLER
            cdb[4] = (IDENTIFY_BYTES ushr 8).toByte()
            cdb[5] = IDENTIFY_BYTES.toByte()
        }
    }

    private companion object {
        const val IDENTIFY_BYTES = 4096
        const val NVME_ADMIN_IDENTIFY: Byte = 0x06
        const val CNS_CONTROLLER: Byte = 0x01
    }
}
