package com.evdero.baseutils

import kotlinx.serialization.Serializable

/** The tcData "outOfBand" object: vendors allowed and disclosed out of band. */
@Serializable
data class OutOfBand(
    val allowedVendors: AllowedVendors,
    val disclosedVendors: AllowedVendors
)
