/*
 * Holds a drive's identity and SMART flags, and derives the media kind from the rotation rate: 1
 * means SSD, above 1 means HDD, and anything else is unknown.
 */
package io.github.veldevel.health

data class AtaIdentifyInfo(
    val model: String,
    val serial: String,
    val firmware: String,
    val nominalMediaRotationRate: Int,
    val smartSupported: Boolean,
    val smartEnabled: Boolean,
    val totalSectors48: Long
) {
    val mediaKind: DriveMediaKind
        get() = when {
            nominalMediaRotationRate == 1 -> DriveMediaKind.Ssd
            nominalMediaRotationRate > 1 -> DriveMediaKind.Hdd
            else -> DriveMediaKind.Unknown
        }
}
