package com.dalsafen.studio.player

/**
 * The claims carried by a signed licence statement.
 */
data class LicenceClaims(
    val machine: String,
    val org: String,
    val orgName: String,
    val seats: Int,
    val expires: Long?,
    val issued: Long,
    val validUntil: Long, // seconds since epoch
)
