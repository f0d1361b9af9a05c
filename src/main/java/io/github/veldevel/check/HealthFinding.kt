/*
 * One checked condition, with its severity and a readable message.
 */
package io.github.veldevel.check

data class HealthFinding(
    val severity: CheckSeverity,
    val message: String,
)
