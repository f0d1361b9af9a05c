/*
 * Reads drive identity, SMART attributes, thresholds, overall health and the self-test log over a
 * SCSI pass-through channel, and can start SMART self-tests. Every public operation settles on a
 * SAT protocol first: a caller-supplied one, or else the one found by probing ATA IDENTIFY with
 * SAT-16 and then SAT-12. Each read builds an ATA command block through buildAtaCdb, runs it via
 * passthrough.execute with a 512-byte buffer or none, and hands the raw sector to a companion
 * parser. readSmartReport merges these results: the attribute page is required, while thresholds,
 * health status and self-test log degrade to null, Unknown or empty on failure.
 */
package io.github.veldevel.health

import io.github.veldevel.usb.AtaReturnRegisters
import io.github.veldevel.usb.AtaSenseDescriptorParser
import io.github.veldevel.usb.Scsi
import io.github.veldevel.usb.ScsiPassthrough
import java.io.IOException

/**
 * Keeps no state besides the pass-through, so each call re-resolves its protocol unless the caller
 * passes one in.
 */
class SatSmartReader(private val passthrough: ScsiPassthrough) {

    /**
     * Probes which SAT protocol the bridge supports by attempting ATA IDENTIFY
     * in SAT-16 first, then falling back to SAT-12.
     */
    fun detectProtocol(): SatProtocol? {
        // Order matters: SAT-16 is tried first and the first protocol whose IDENTIFY succeeds is
        // returned, so a bridge accepting both always reports Sat16.
        for (protocol in listOf(SatProtocol.Sat16, SatProtocol.Sat12)) {
            // runCatching absorbs any exception, including a short transfer from readIdentify, and
            // the return inside the inline onSuccess lambda exits detectProtocol directly.
            runCatching { readIdentify(protocol) }.onSuccess { return protocol }
        }
        return null
    }

    /**
     * Performs a full SMART interrogation: identity, ATTRIBUTES via SMART
     * data page, thresholds, self-test log, and overall health.
     */
    @Throws(IOException::class)
    fun readSmartReport(preferredProtocol: SatProtocol? = null): SatSmartReport {
        // A preferred protocol skips probing entirely; otherwise up to two IDENTIFY commands are
        // sent before the real work starts.
        val protocol = preferredProtocol
            ?: detectProtocol()
            ?: throw IOException("USB bridge does not respond to SAT-16 or SAT-12 ATA IDENTIFY.")

        // IDENTIFY runs again even after a successful probe, because detectProtocol discards the
        // parsed result.
        val identify = readIdentify(protocol)
        // smartSupported comes from bit 0 of the 16-bit value at byte offset 164 of the IDENTIFY
        // data.
        if (!identify.smartSupported) {
            throw IOException("Drive '${identify.model}' reports SMART is not supported.")
        }

        // Failure to read the attribute page aborts the whole report, unlike the three optional
        // reads below.
        val attributePage = readSmartDataPage(protocol)
        // A thrown error yields null while a short or failed transfer yields an empty map; either
        // way every attribute ends up with a null threshold.
        val thresholdPage = runCatching { readSmartThresholdsPage(protocol) }.getOrNull()
        val overallHealth = runCatching { readSmartReturnStatus(protocol) }
            .getOrDefault(SmartOverallHealth.Unknown)
        val selfTest = runCatching { readSelfTestLog(protocol) }.getOrDefault(emptyList())

        val attributes = parseSmartAttributes(attributePage, thresholdPage)

        val attrMap = attributes.associateBy { it.id }
        // Attribute 194 is preferred; 190 is used only when 194 is absent.
        val temperature = extractTemperature(attrMap[194] ?: attrMap[190])
        // Only the low 32 bits of the 48-bit raw value are kept, e.g. raw 0x0001_0000_2710 gives
        // 10000 hours.
        val powerOnHours = attrMap[9]?.rawValue?.and(0xFFFFFFFFL)
        val powerCycleCount = attrMap[12]?.rawValue
        // Counters missing from the page report 0 rather than null, unlike temperature, hours and
        // power cycles.
        val reallocated = attrMap[5]?.rawValue ?: 0L
        val pending = attrMap[197]?.rawValue ?: 0L
        val offlineUncorrectable = attrMap[198]?.rawValue ?: 0L
        val crcErrors = attrMap[199]?.rawValue ?: 0L

        // The result is never Unknown: an Unknown or Passed status from the drive still becomes
        // ThresholdExceeded if any pre-fail attribute is at or below a positive threshold, else
        // Passed.
        val finalHealth = when {
            overallHealth == SmartOverallHealth.ThresholdExceeded -> SmartOverallHealth.ThresholdExceeded
            // A threshold of 0 or null never trips this rule, e.g. value 100 with threshold 0
            // passes while value 36 with threshold 36 fails.
            attributes.any { it.isPreFail && (it.threshold ?: 0) > 0 && it.currentValue <= it.threshold!! } ->
                SmartOverallHealth.ThresholdExceeded
            else -> SmartOverallHealth.Passed
        }

        return SatSmartReport(
            protocol,
            identify,
            finalHealth,
            temperature,
            powerOnHours,
            powerCycleCount,
            reallocated,
            pending,
            offlineUncorrectable,
            crcErrors,
            attributes,
            selfTest,
        )
    }

    /**
     * Starts a self-test whose kind is carried in the LBA Low register as mode.subcommand; the
     * call only issues the command and does not wait for the test to finish.
     */
    fun executeSelfTest(mode: SmartSelfTestMode, preferredProtocol: SatProtocol? = null) {
        val protocol = preferredProtocol
            ?: detectProtocol()
            ?: throw IOException("USB bridge does not support SAT pass-through.")
        // SMART EXECUTE OFF-LINE: feature=D4, command=B0, LBA Mid/High = 4F/C2
        val cdb = buildAtaCdb(
            protocol = protocol,
            feature = ATA_SMART_EXEC_OFFLINE,
            sectorCount = 0,
            lbaLow = mode.subcommand,
            lbaMid = SMART_LBA_MID,
            lbaHigh = SMART_LBA_HIGH,
            command = ATA_CMD_SMART,
            ataProtocol = PROTO_NON_DATA,
            dataIn = false,
            ckCond = false,
            hasData = false,
        )
        // Non-data command, so no buffer and a zero length are passed; only the pass flag decides
        // success.
        val result = passthrough.execute(cdb, null, 0, false)
        if (!result.passed) {
            throw IOException("Drive rejected ${mode.label} (CSW=${result.cswStatus}).")
        }
    }

    // ── Internal command builders ──────────────────────────────────────

    @Throws(IOException::class)
    fun readIdentify(protocol: SatProtocol): AtaIdentifyInfo {
        // IDENTIFY always returns one 512-byte sector, matching sectorCount 1.
        val buffer = ByteArray(512)
        val cdb = buildAtaCdb(
            protocol = protocol,
            feature = 0x00,
            sectorCount = 1,
            lbaLow = 0x00,
            lbaMid = 0x00,
            lbaHigh = 0x00,
            command = ATA_CMD_IDENTIFY,
            ataProtocol = PROTO_PIO_DATA_IN,
            dataIn = true,
            ckCond = false,
            hasData = true,
        )
        val result = passthrough.execute(cdb, buffer, 512, true)
        // A short transfer counts as failure, so detectProtocol moves on to the next protocol for
        // bridges that answer without returning data.
        if (!result.passed || result.bytesTransferred < 512) {
            throw IOException(
                "ATA IDENTIFY failed via ${protocol.label}: status=${result.cswStatus} bytes=${result.bytesTransferred}"
            )
        }
        return parseIdentify(buffer)
    }

    @Throws(IOException::class)
    private fun readSmartDataPage(protocol: SatProtocol): ByteArray {
        val buffer = ByteArray(512)
        val cdb = buildAtaCdb(
            protocol = protocol,
            feature = ATA_SMART_READ_VALUES,
            sectorCount = 0x01,
            lbaLow = 0x00,
            lbaMid = SMART_LBA_MID,
            lbaHigh = SMART_LBA_HIGH,
            command = ATA_CMD_SMART,
            ataProtocol = PROTO_PIO_DATA_IN,
            dataIn = true,
            ckCond = false,
            hasData = true,
        )
        // Same 512-byte PIO data-in pattern as IDENTIFY, with SMART's fixed 4F/C2 signature in LBA
        // Mid/High.
        val result = passthrough.execute(cdb, buffer, 512, true)
        if (!result.passed || result.bytesTransferred < 512) {
            throw IOException("SMART READ DATA failed via ${protocol.label}: status=${result.cswStatus}")
        }
        // The raw sector is returned unparsed so readSmartReport can combine it with the
        // thresholds in parseSmartAttributes.
        return buffer
    }

    @Throws(IOException::class)
    private fun readSmartThresholdsPage(protocol: SatProtocol): Map<Int, Int> {
        val buffer = ByteArray(512)
        val cdb = buildAtaCdb(
            protocol = protocol,
            feature = ATA_SMART_READ_THRESHOLDS,
            sectorCount = 0x01,
            lbaLow = 0x00,
            lbaMid = SMART_LBA_MID,
            lbaHigh = SMART_LBA_HIGH,
            command = ATA_CMD_SMART,
            ataProtocol = PROTO_PIO_DATA_IN,
            dataIn = true,
            ckCond = false,
            hasData = true,
        )
        val result = passthrough.execute(cdb, buffer, 512, true)
        // A rejected command yields an empty map instead of throwing, so only transport exceptions
        // reach the caller's runCatching.
        if (!result.passed || result.bytesTransferred < 512) return emptyMap()
        return parseThresholds(buffer)
    }

    @Throws(IOException::class)
    private fun readSmartReturnStatus(protocol: SatProtocol): SmartOverallHealth {
        val cdb = buildAtaCdb(
            protocol = protocol,
            feature = ATA_SMART_RETURN_STATUS,
            sectorCount = 0x00,
            lbaLow = 0x00,
            lbaMid = SMART_LBA_MID,
            lbaHigh = SMART_LBA_HIGH,
            command = ATA_CMD_SMART,
            ataProtocol = PROTO_NON_DATA,
            dataIn = false,
            ckCond = true, // Return registers
            hasData = false,
        )
        // result.passed is not checked here; the outcome depends only on what the sense bytes
        // contain.
        val result = passthrough.execute(cdb, null, 0, false)
        // With ckCond set the ATA output registers are expected in the sense data; a null parse
        // result maps to Unknown below.
        val registers = AtaSenseDescriptorParser.parse(result.senseBytes)
        return interpretSmartReturnRegisters(registers)
    }

    @Throws(IOException::class)
    private fun readSelfTestLog(protocol: SatProtocol): List<SmartSelfTestEntry> {
        val buffer = ByteArray(512)
        val cdb = buildAtaCdb(
            protocol = protocol,
            feature = ATA_SMART_READ_LOG,
            sectorCount = 0x01,
            lbaLow = 0x06, // LOG page 0x06 = SMART Self-test log
            lbaMid = SMART_LBA_MID,
            lbaHigh = SMART_LBA_HIGH,
            command = ATA_CMD_SMART,
            ataProtocol = PROTO_PIO_DATA_IN,
            dataIn = true,
            ckCond = false,
            hasData = true,
        )
        val result = passthrough.execute(cdb, buffer, 512, true)
        // A rejected or short read of the log gives an empty list rather than an error.
        if (!result.passed || result.bytesTransferred < 512) return emptyList()
        return parseSelfTestLog(buffer)
    }

    // ── CDB builder dispatch ───────────────────────────────────────────

    private fun buildAtaCdb(
        protocol: SatProtocol,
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
    ): ByteArray = when (protocol) {
        // Both branches receive identical arguments; only the CDB length and layout differ between
        // the two Scsi builders.
        SatProtocol.Sat16 -> Scsi.ataPassthrough16(
            feature,
            sectorCount,
            lbaLow,
            lbaMid,
            lbaHigh,
            command,
            ataProtocol,
            dataIn,
            ckCond,
            hasData,
        )
        SatProtocol.Sat12 -> Scsi.ataPassthrough12(
            feature,
            sectorCount,
            lbaLow,
            lbaMid,
            lbaHigh,
            command,
            ataProtocol,
            dataIn,
            ckCond,
            hasData,
        )
    }

    // ── Parsers ────────────────────────────────────────────────────────

    companion object {
        private const val ATA_CMD_IDENTIFY = 0xEC
        private const val ATA_CMD_SMART = 0xB0
        private const val ATA_SMART_EXEC_OFFLINE = 0xD4
        private const val ATA_SMART_READ_LOG = 0xD5
        private const val ATA_SMART_READ_THRESHOLDS = 0xD1
        private const val ATA_SMART_READ_VALUES = 0xD0
        private const val ATA_SMART_RETURN_STATUS = 0xDA
        /**
         * ATA pass-through protocol field values: 3 for commands without data, 4 for PIO reads
         * into the host.
         */
        private const val PROTO_NON_DATA = 3
        private const val PROTO_PIO_DATA_IN = 4
        /**
         * Every SMART subcommand here must carry these two values in LBA High and LBA Mid.
         */
        private const val SMART_LBA_HIGH = 0xC2
        private const val SMART_LBA_MID = 0x4F

        /**
         * Both registers must match a known pair; e.g. lbaMid 0x4F with lbaHigh 0x2C matches
         * neither pattern and returns Unknown.
         */
        fun interpretSmartReturnRegisters(regs: AtaReturnRegisters?): SmartOverallHealth {
            if (regs == null) return SmartOverallHealth.Unknown
            // SMART RETURN STATUS: LBA_MID=0x4F → PASS, LBA_MID=0xF4 → FAIL
            return when {
                regs.lbaMid == SMART_LBA_MID && regs.lbaHigh == SMART_LBA_HIGH -> SmartOverallHealth.Passed
                regs.lbaMid == 0xF4 && regs.lbaHigh == 0x2C -> SmartOverallHealth.ThresholdExceeded
                else -> SmartOverallHealth.Unknown
            }
        }

        /**
         * Offsets are 16-bit word indexes for strings and byte offsets for getLe16, so word 27 is
         * byte 54 and byte 200 is word 100.
         */
        fun parseIdentify(data: ByteArray): AtaIdentifyInfo {
            require(data.size >= 512)
            val serialNumber = decodeAtaString(data, 10, 10)
            val firmwareRevision = decodeAtaString(data, 23, 4)
            val modelName = decodeAtaString(data, 27, 20)
            val commandSetSupported = getLe16(data, 164)
            val commandSetEnabled = getLe16(data, 170)
            val rotationRate = getLe16(data, 434)
            // Four little-endian words at bytes 200–207 form the 48-bit-era sector count; if all
            // are zero the two words at bytes 120–123 are used instead.
            val capacityLba48 = getLe16(data, 200).toLong() or
                (getLe16(data, 202).toLong() shl 16) or
                (getLe16(data, 204).toLong() shl 32) or
                (getLe16(data, 206).toLong() shl 48)
            val capacityLba28 = getLe16(data, 120).toLong() or
                (getLe16(data, 122).toLong() shl 16)

            return AtaIdentifyInfo(
                modelName.ifEmpty { "Unknown SATA Drive" },
                serialNumber,
                firmwareRevision,
                rotationRate,
                (commandSetSupported and 0x01) != 0,
                (commandSetEnabled and 0x01) != 0,
                if (capacityLba48 > 0L) capacityLba48 else capacityLba28,
            )
        }

        /**
         * Parses ATA SMART READ THRESHOLDS page and returns a map of
         * attribute ID → threshold value.
         */
        fun parseThresholds(data: ByteArray): Map<Int, Int> {
            // Entries are 12 bytes each starting at byte 2, so entry 1 has its ID at byte 14 and
            // threshold at byte 15; 30 entries need at least 362 bytes.
            val thresholds = mutableMapOf<Int, Int>()
            val attributeCount = 30
            for (i in 0 until attributeCount) {
                val offset = i * 12
                val id = data[offset + 2].toInt() and 0xFF
                // An ID of 0 marks an unused slot; a repeated ID overwrites the earlier threshold.
                if (id == 0) continue
                val threshold = data[offset + 3].toInt() and 0xFF
                thresholds[id] = threshold
            }
            return thresholds
        }

        /**
         * Uses the same 30×12-byte layout as the thresholds page: ID at +2, flags at +3..+4,
         * current value at +5, worst at +6 and a 6-byte little-endian raw value at +7..+12.
         */
        fun parseSmartAttributes(data: ByteArray, thresholds: Map<Int, Int>?): List<SmartAttribute> {
            val attributes = mutableListOf<SmartAttribute>()
            val attributeCount = 30
            for (i in 0 until attributeCount) {
                val offset = i * 12
                val id = data[offset + 2].toInt() and 0xFF
                if (id == 0) continue

                val flags = (data[offset + 3].toInt() and 0xFF) or
                    ((data[offset + 4].toInt() and 0xFF) shl 8)
                val value = data[offset + 5].toInt() and 0xFF
                val worst = data[offset + 6].toInt() and 0xFF
                var rawValue = 0L
                // Assembles the raw value least-significant byte first, e.g. bytes 0A 01 00 00 00
                // 00 give 266.
                for (k in 0 until 6) {
                    rawValue = rawValue or
                        ((data[offset + 7 + k].toLong() and 0xFF) shl (8 * k))
                }

                // Null when no threshold page was read or the ID is absent from it.
                val threshold = thresholds?.get(id)
                val status = classifySeverity(id, flags, value, threshold, rawValue)

                attributes.add(SmartAttribute(
                    id,
                    ATTRIBUTE_NAMES[id] ?: "Attribute_$id",
                    flags,
                    value,
                    worst,
                    threshold,
                    rawValue,
                    status,
                ))
            }
            return attributes
        }

        /**
         * The threshold rule is checked first and wins; only otherwise do the per-ID raw-value
         * rules apply, and unlisted IDs are Ok.
         */
        private fun classifySeverity(
            id: Int,
            flags: Int,
            value: Int,
            threshold: Int?,
            raw: Long,
        ): SmartAttributeSeverity {
            val isPreFail = (flags and 0x0001) != 0
            // Attribute at or below its threshold
            if (threshold != null && threshold > 0 && value <= threshold) {
                // Bit 0 of the flags decides between Critical and Warning for a tripped threshold.
                return if (isPreFail) SmartAttributeSeverity.Critical else SmartAttributeSeverity.Warning
            }
            return when (id) {
                // Reallocated sectors / Current pending / Offline uncorrectable
                5, 197, 198 -> when {
                    // e.g. 150 reallocated sectors are Critical, 3 are Warning and 0 is Ok.
                    raw >= 100 -> SmartAttributeSeverity.Critical
                    raw > 0 -> SmartAttributeSeverity.Warning
                    else -> SmartAttributeSeverity.Ok
                }
                // CRC errors
                199 -> when {
                    raw > 0 -> SmartAttributeSeverity.Warning
                    else -> SmartAttributeSeverity.Ok
                }
                // Temperature
                190, 194 -> {
                    // Temperature packed in low byte
                    val temp = (raw and 0xFF).toInt()
                    when {
                        temp >= 60 -> SmartAttributeSeverity.Critical
                        temp >= 50 -> SmartAttributeSeverity.Warning
                        else -> SmartAttributeSeverity.Ok
                    }
                }
                else -> SmartAttributeSeverity.Ok
            }
        }

        fun parseSelfTestLog(data: ByteArray): List<SmartSelfTestEntry> {
            // Unlike the other parsers this one checks the length and returns an empty list for
            // short input.
            if (data.size < 512) return emptyList()
            val entries = mutableListOf<SmartSelfTestEntry>()
            val entrySize = 24
            // 21 descriptors of 24 bytes each begin at byte 2; descriptor i spans bytes 2+24i
            // through 25+24i.
            for (i in 0 until 21) {
                val base = i * entrySize
                val lbaLogByte = data[base + 2].toInt() and 0xFF
                val statusByte = data[base + 3].toInt() and 0xFF
                val lifetimeHours = getLe16(data, base + 4)
                // A slot whose LBA log byte, status byte and hours are all zero is treated as
                // unused and skipped, so entry numbers can have gaps.
                if (lbaLogByte == 0 && statusByte == 0 && lifetimeHours == 0) continue
                // Upper nibble is the result code and lower nibble times ten is stored as
                // remainingPercent, e.g. statusByte 0x25 gives code 2 and 50.
                val statusType = statusByte ushr 4
                val remainingPercent = (statusByte and 0x0F) * 10
                // uint32 LE
                val lbaAtFailure = (data[base + 7].toLong() and 0xFF) or ((data[base + 8].toLong() and 0xFF) shl 8) or ((data[base + 9].toLong() and 0xFF) shl 16) or ((data[base + 10].toLong() and 0xFF) shl 24)
                entries.add(SmartSelfTestEntry(
                    i + 1,
                    lbaLogByte,
                    statusByte,
                    describeSelfTestStatus(statusType),
                    remainingPercent,
                    lifetimeHours,
                    lbaAtFailure.takeIf { statusType in 1..8 && it != 0xFFFFFFFFL },
                ))
            }
            return entries
        }

        /**
         * Reads only the low byte of the raw value, e.g. raw 0x0000_0014_002D gives 45; 0 or
         * values above 100 give null.
         */
        private fun extractTemperature(attr: SmartAttribute?): Int? {
            attr ?: return null
            val raw = (attr.rawValue and 0xFF).toInt()
            return raw.takeIf { it in 1..100 }
        }

        /**
         * Codes 9 to 14 and anything above 15 fall through to the numeric description.
         */
        private fun describeSelfTestStatus(code: Int): String = when (code) {
            0 -> "Completed without error"
            1 -> "Aborted by host"
            2 -> "Interrupted by host reset"
            3 -> "Fatal/unknown test failure"
            4 -> "Failed (unknown element)"
            5 -> "Failed (electrical element)"
            6 -> "Failed (servo/seek element)"
            7 -> "Failed (read element)"
            8 -> "Failed (handling damage)"
            15 -> "Self-test in progress"
            else -> "Status code $code"
        }

        /** ATA string words are byte-swapped within each word. */
        private fun decodeAtaString(data: ByteArray, startWord: Int, wordCount: Int): String {
            // Each word's second byte becomes the first character, e.g. bytes 'B','a' decode to
            // "aB"; trim removes the space padding.
            val chars = CharArray(wordCount * 2)
            for (i in 0 until wordCount) {
                val byteOffset = (startWord + i) * 2
                val hi = data[byteOffset + 1].toInt() and 0xFF
                val lo = data[byteOffset].toInt() and 0xFF
                // Bytes are mapped straight to characters 0–255 without a charset decode.
                chars[i * 2] = hi.toChar()
                chars[i * 2 + 1] = lo.toChar()
            }
            return String(chars).trim()
        }

        /**
         * Little-endian 16-bit read with both bytes masked so values stay in 0–65535.
         */
        private fun getLe16(data: ByteArray, offset: Int): Int {
            return (data[offset].toInt() and 0xFF) or
                ((data[offset + 1].toInt() and 0xFF) shl 8)
        }

        // Well-known SMART attribute names
        private val ATTRIBUTE_NAMES = mapOf(
            1 to "Raw_Read_Error_Rate",
            3 to "Spin_Up_Time",
            4 to "Start_Stop_Count",
            5 to "Reallocated_Sector_Ct",
            7 to "Seek_Error_Rate",
            9 to "Power_On_Hours",
            10 to "Spin_Retry_Count",
            12 to "Power_Cycle_Count",
            177 to "Wear_Leveling_Count",
            187 to "Reported_Uncorrect",
            188 to "Command_Timeout",
            190 to "Airflow_Temperature_Cel",
            192 to "Power-Off_Retract_Count",
            193 to "Load_Cycle_Count",
            194 to "Temperature_Celsius",
            196 to "Reallocated_Event_Count",
            197 to "Current_Pending_Sector",
            198 to "Offline_Uncorrectable",
            199 to "UDMA_CRC_Error_Count",
            231 to "SSD_Life_Left",
            233 to "Media_Wearout_Indicator",
            241 to "Total_LBAs_Written",
            242 to "Total_LBAs_Read",
        )
    }
}
