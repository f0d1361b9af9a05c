/*
 * Formats one planned partition of a block device as NTFS.
 */
package io.github.veldevel.partition

import io.github.veldevel.core.CancellationToken
import io.github.veldevel.core.Progress
import io.github.veldevel.core.SeekableBlockDevice

interface StandaloneNtfsPartitionFormatter {
    fun formatPartition(
        blockDevice: SeekableBlockDevice,
        partitionPlan: PartitionPlan,
        label: String,
        cancellationToken: CancellationToken = CancellationToken.None,
        onProgress: (Progress) -> Unit = {},
    )
}
