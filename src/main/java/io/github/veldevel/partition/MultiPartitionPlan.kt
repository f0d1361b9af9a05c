/*
 * The result of MultiPartitionPlanner.create: the table type, the device geometry and the placed
 * partitions in table order.
 */
package io.github.veldevel.partition

data class MultiPartitionPlan(
    val tableType: PartitionTableType,
    val deviceSizeBytes: Long,
    val blockSize: Int,
    val partitions: List<ResolvedPartition>,
)
