/*
 * Groups three text fields: vendor, product and revision.
 */
package io.github.veldevel.health

data class ScsiInquiryInfo(
    val vendor: String,
    val product: String,
    val revision: String,
)
