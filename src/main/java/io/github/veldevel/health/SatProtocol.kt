/*
 * Pairs each protocol constant with a fixed display label string.
 */
package io.github.veldevel.health

enum class SatProtocol(val label: String) {
    Sat16("SAT-16 (0x85)"),
    Sat12("SAT-12 (0xA1)"),
}
