/*
 * Holds one partition's check result: the detected file system, an optional label, the dirty state
 * and the findings.
 */
package io.github.veldevel.check

data class FileSystemHealthReport(
    val partitionStartLba: Long,
    val fileSystem: String,
    val volumeLabel: String?,
    val dirtyFlagSet: Boolean,
    val findings: List<HealthFinding>,
) {
    /**
     * True when no finding is an Error; Warnings keep it true, and an empty list counts as
     * healthy.
     */
    val isHealthy: Boolean
        get() = findings.none { it.severity == CheckSeverity.Error }
}
