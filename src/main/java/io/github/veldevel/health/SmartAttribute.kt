package io.github.veldevel.health

/**
 * One SMART attribute entry.
 */
data class SmartAttribute(
    val id: Int,
    val name: String,
    val flags: Int,
    val currentValue: Int,
    val worstValue: Int,
    val threshold: Int?,
    val rawValue: Long,
    val severity: SmartAttributeSeverity,
) {
    /** True if the attribute has the pre-fail flag set. */
    val isPreFail: Boolean get() = (flags and 0x0001) != 0
}
