/*
 * Holds the parsed ATA SMART health data for one drive and turns it into a plain-text report.
 * formatReport writes the identity lines first, then the headline sector and CRC counters, and
 * then two optional sections: the attribute table and the self-test log. Each optional section
 * appears only when its list is non-empty.
 */
package io.github.veldevel.health

/**
 * Complete SMART health report parsed from ATA SMART data.
 */
data class SatSmartReport(
    val protocol: SatProtocol,
    val identify: AtaIdentifyInfo,
    val overallHealth: SmartOverallHealth,
    val temperatureCelsius: Int?,
    val powerOnHours: Long?,
    val powerCycles: Long?,
    val reallocatedSectors: Long,
    val pendingSectors: Long,
    val uncorrectableSectors: Long,
    val udmaCrcErrors: Long,
    val attributes: List<SmartAttribute>,
    val selfTestLog: List<SmartSelfTestEntry>,
) {
    fun formatReport(redactSerial: Boolean = true): String = buildString {
        appendLine("=== SATA SMART Health Report (${protocol.label}) ===")
        appendLine("Model: ${identify.model}")
        // The serial is hidden by default; callers must pass false to print the real value.
        appendLine("Serial: ${if (redactSerial) "[redacted]" else identify.serial}")
        appendLine("Firmware: ${identify.firmware}")
        appendLine("Media: ${identify.mediaKind} (RPM field=${identify.nominalMediaRotationRate})")
        appendLine("SMART Status: $overallHealth")
        // Nullable readings are left out entirely rather than printed as null. The four sector and
        // CRC counters below always print.
        temperatureCelsius?.let { appendLine("Temperature: $it °C") }
        powerOnHours?.let { appendLine("Power-On Hours: $it h") }
        powerCycles?.let { appendLine("Power Cycles: $it") }
        appendLine("Reallocated Sectors: $reallocatedSectors")
        appendLine("Current Pending Sectors: $pendingSectors")
        appendLine("Offline Uncorrectable: $uncorrectableSectors")
        appendLine("UDMA CRC Errors: $udmaCrcErrors")

        // A blank line separates each optional section, and a section is skipped entirely when its
        // list is empty.
        if (attributes.isNotEmpty()) {
            appendLine()
            appendLine("ID   Name                           Val Wrst Thr  Raw")
            attributes.forEach { attr ->
                val thr = attr.threshold?.toString()?.padStart(3) ?: "  -"
                // Names are cut to 30 characters and a missing threshold prints as "  -", so every
                // row stays aligned with the header. For example, id 5 prints as "  5" and a
                // threshold of 36 prints as " 36".
                appendLine(
                    "%3d  %-30s %3d  %3d %s  %d [%s]".format(
                        attr.id,
                        attr.name.take(30),
                        attr.currentValue,
                        attr.worstValue,
                        thr,
                        attr.rawValue,
                        attr.severity,
                    ),
                )
            }
        }

        if (selfTestLog.isNotEmpty()) {
            appendLine()
            appendLine("Self-Test Log (${selfTestLog.size} entries):")
            // The failing LBA text is added only when it is non-null; otherwise the line ends
            // after the percent sign.
            selfTestLog.forEach { entry ->
                appendLine("  #${entry.index}: ${entry.statusSummary} (${entry.lifetimeHours}h, rem=${entry.remainingPercent}%)${entry.failingLba?.let { " failingLBA=$it" } ?: ""}")
            }
        }
    }
}
