package com.evdero.baseutils

import kotlinx.serialization.Serializable

/** The tcData "publisher" object: the publisher's own purposes and its restrictions. */
@Serializable
data class Publisher(
    val consents: AllowedVendors,
    val legitimateInterests: AllowedVendors,
    val customPurpose: CustomPurpose,
    val restrictions: AllowedVendors
)
