/*
 * One placed partition of a MultiPartitionPlan, with the label and boot flag its spec asked for.
 */
package io.github.veldevel.partition

data class ResolvedPartition(
    val plan: PartitionPlan,
    val label: String,
    val bootable: Boolean,
)
