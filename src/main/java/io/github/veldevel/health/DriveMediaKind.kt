/*
 * Classifies a drive's storage medium, with a fallback value when the type is not known.
 */
package io.github.veldevel.health

enum class DriveMediaKind { Hdd, Ssd, Unknown }
