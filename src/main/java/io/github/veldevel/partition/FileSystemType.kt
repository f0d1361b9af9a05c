/*
 * Filesystems a partition can be planned for.
 */
package io.github.veldevel.partition

enum class FileSystemType { Fat16, Fat32, ExFat, Ntfs, Ext2, Ext3, Ext4 }
