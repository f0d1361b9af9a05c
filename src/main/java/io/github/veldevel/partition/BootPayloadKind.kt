/*
 * What boot code a partition carries; planned partitions carry none.
 */
package io.github.veldevel.partition

enum class BootPayloadKind { None }
