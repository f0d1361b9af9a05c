/*
 * Sends test commands through the pass-through and records which ones succeed in a
 * BridgeCapabilities. Exceptions from each probe are caught and treated as unsupported, so probe()
 * reports failure only through false or null fields. NVMe detection depends on the ATA results, so
 * the SAT probes must run first.
 */
package io.github.veldevel.health

import io.github.veldevel.usb.Scsi
import io.github.veldevel.usb.ScsiPassthrough

/** Probes a USB bridge's capabilities at the SCSI/NVMe pass-through layer. */
class BridgeReportCard(private val passthrough: ScsiPassthrough) {
    fun probe(): BridgeCapabilities {
        val inquiry = probeInquiry()
        val satReader = SatSmartReader(passthrough)
        // One reader tries both SAT protocols, and a protocol counts as supported when
        // readIdentify returns without throwing.
        val sat16Supported = runCatching { satReader.readIdentify(SatProtocol.Sat16) }.isSuccess
        val sat12Supported = runCatching { satReader.readIdentify(SatProtocol.Sat12) }.isSuccess
        val verify10Supported = runCatching {
            // A thrown exception and a transfer that did not pass both count as unsupported.
            passthrough.execute(Scsi.verify10(0, 1), null, 0, false).passed
        }.getOrDefault(false)
        val nvmeBridge = if (!sat16Supported && !sat12Supported) {
            // Only probe NVMe if no ATA pass-through worked.
            NvmeUsbBridgeReader(passthrough).detectBridge()
        } else null
        return BridgeCapabilities(
            inquiry = inquiry,
            sat16Supported = sat16Supported,
            sat12Supported = sat12Supported,
            verify10Supported = verify10Supported,
            nvmeBridge = nvmeBridge,
        )
    }

    private fun probeInquiry(): ScsiInquiryInfo? {
        val buffer = ByteArray(36)
        val transfer = runCatching {
            passthrough.execute(Scsi.inquiry(36), buffer, 36, true)
        }.getOrNull() ?: return null
        // Fields follow the standard INQUIRY layout: vendor in bytes 8–15, product in 16–31 and
        // revision in 32–35, so a reply shorter than 36 bytes yields null.
        return if (transfer.passed && transfer.bytesTransferred >= 36) {
            ScsiInquiryInfo(
                vendor = String(buffer.copyOfRange(8, 16), Charsets.US_ASCII).trim(),
                product = String(buffer.copyOfRange(16, 32), Charsets.US_ASCII).trim(),
                revision = String(buffer.copyOfRange(32, 36), Charsets.US_ASCII).trim(),
            )
        } else null
    }
}
