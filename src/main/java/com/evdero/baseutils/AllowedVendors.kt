package com.evdero.baseutils

import kotlinx.serialization.json.JsonObject

/** A TCF id-keyed map (vendors, purposes, restrictions) whose values can be any JSON. */
typealias AllowedVendors = JsonObject
