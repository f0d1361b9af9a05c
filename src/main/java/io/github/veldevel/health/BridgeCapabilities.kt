/*
 * Holds the results of one bridge probe and renders them as a fixed-layout text report, one line
 * per capability.
 */
package io.github.veldevel.health

/** Snapshot of what the bridge chipset supports at the SCSI/NVMe pass-through layer. */
data class BridgeCapabilities(
    val inquiry: ScsiInquiryInfo?,
    val sat16Supported: Boolean,
    val sat12Supported: Boolean,
    val verify10Supported: Boolean,
    val nvmeBridge: NvmeBridgeProtocol?,
) {
    /** Formats the capabilities as a "USB Bridge Report Card" text block. */
    fun formatReport(): String = buildString {
        appendLine("=== USB Bridge Report Card ===")
        // A null inquiry means the INQUIRY command threw, failed, or returned fewer than 36 bytes,
        // and it prints as unsupported.
        if (inquiry != null) {
            appendLine("SCSI INQUIRY: ${inquiry.vendor} ${inquiry.product} (rev ${inquiry.revision})")
        } else {
            appendLine("SCSI INQUIRY: unsupported")
        }
        appendLine("SAT-16 ATA PASS-THROUGH (0x85): ${if (sat16Supported) "SUPPORTED" else "no"}")
        appendLine("SAT-12 ATA PASS-THROUGH (0xA1): ${if (sat12Supported) "SUPPORTED" else "no"}")
        appendLine("SCSI VERIFY(10) (0x2F):         ${if (verify10Supported) "SUPPORTED" else "no (falls back to READ)"}")
        // nvmeBridge is null both when no NVMe protocol was found and when NVMe was never probed
        // because ATA pass-through worked, and both cases print as none detected.
        appendLine("NVMe Pass-Through:              ${nvmeBridge?.label ?: "none detected"}")
    }
}
