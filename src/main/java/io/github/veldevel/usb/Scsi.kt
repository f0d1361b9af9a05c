/*
 * Builds the SCSI command blocks the project sends: INQUIRY, VERIFY(10) and VERIFY(16), and the
 * SAT ATA PASS-THROUGH(12) and (16) blocks that carry an ATA command in their register fields.
 * Multi-byte SCSI fields are big-endian.
 */
package io.github.veldevel.usb

object Scsi {
    fun inquiry(allocationLength: Int): ByteArray =
        byteArrayOf(0x12, 0, 0, (allocationLength ushr 8).toByte(), allocationLength.toByte(), 0)

    /** The LBA is taken as an unsigned 32-bit value. */
    fun verify10(lba: Int, blocks: Int): ByteArray = ByteArray(10).also { cdb ->
        cdb[0] = 0x2F
        putBe(cdb, 2, lba.toLong(), 4)
        putBe(cdb, 7, blocks.toLong(), 2)
    }

    fun verify16(lba: Long, blocks: Int): ByteArray = ByteArray(16).also { cdb ->
        cdb[0] = 0x8F.toByte()
        putBe(cdb, 2, lba, 8)
        putBe(cdb, 10, blocks.toLong(), 4)
    }

    fun ataPassthrough16(
        feature: Int,
        sectorCount: Int,
        lbaLow: Int,
        lbaMid: Int,
        lbaHigh: Int,
        command: Int,
        ataProtocol: Int,
        dataIn: Boolean,
        ckCond: Boolean,
        hasData: Boolean,
    ): ByteArray = ByteArray(16).also { cdb ->
        cdb[0] = 0x85.toByte()
        cdb[1] = (ataProtocol shl 1).toByte()
        cdb[2] = transferFlags(dataIn, ckCond, hasData)
        cdb[4] = feature.toByte()
        cdb[6] = sectorCount.toByte()
        cdb[8] = lbaLow.toByte()
        cdb[10] = lbaMid.toByte()
        cdb[12] = lbaHigh.toByte()
        cdb[14] = command.toByte()
    }

    fun ataPassthrough12(
        feature: Int,
        sectorCount: Int,
        lbaLow: Int,
        lbaMid: Int,
        lbaHigh: Int,
        command: Int,
        ataProtocol: Int,
        dataIn: Boolean,
        ckCond: Boolean,
        hasData: Boolean,
    ): ByteArray = ByteArray(12).also { cdb ->
        cdb[0] = 0xA1.toByte()
        cdb[1] = (ataProtocol shl 1).toByte()
        cdb[2] = transferFlags(dataIn, ckCond, hasData)
        cdb[3] = feature.toByte()
        cdb[4] = sectorCount.toByte()
        cdb[5] = lbaLow.toByte()
        cdb[6] = lbaMid.toByte()
        cdb[7] = lbaHigh.toByte()
        cdb[9] = command.toByte()
    }

    /**
     * CK_COND (bit 5) asks for the ATA registers in the sense data; a data command sets T_DIR
     * (bit 3) for device-to-host, BYTE_BLOCK (bit 2) and T_LENGTH 2 (length in the count field).
     */
    private fun transferFlags(dataIn: Boolean, ckCond: Boolean, hasData: Boolean): Byte {
        var flags = if (ckCond) 0x20 else 0
        if (hasData) flags = flags or 0x06 or (if (dataIn) 0x08 else 0)
        return flags.toByte()
    }

    private fun putBe(cdb: ByteArray, offset: Int, value: Long, count: Int) {
        for (i in 0 until count) cdb[offset + i] = (value ushr ((count - 1 - i) * 8)).toByte()
    }
}
