/*
 * The partition table written in front of the partitions.
 */
package io.github.veldevel.partition

enum class PartitionTableType { Mbr, Gpt }
