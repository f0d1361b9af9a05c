/*
 * Lists the NVMe bridge protocols, each paired with a label for the report.
 */
package io.github.veldevel.health

/** Vendor-specific NVMe pass-through protocol identifiers. */
enum class NvmeBridgeProtocol(val label: String) {
    Realtek("Realtek RTL9210 (0xE6)"),
    JMicron("JMicron JMS583 (0xA1)"),
    ASMedia("ASMedia ASM2362 (0xE6)"),
}
