/*
 * Pairs the consent and legitimate-interest vendor sets of a custom purpose.
 */
package com.evdero.baseutils

import kotlinx.serialization.Serializable

@Serializable
data class CustomPurpose(val consents: AllowedVendors, val legitimateInterests: AllowedVendors)
