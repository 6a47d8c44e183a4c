/*
 * Decodes a JSON string into a Consent using kotlinx.serialization's default Json instance.
 */
package com.evdero.baseutils

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ConsentParser {
    companion object {
        fun parse(jsonString: String): Consent {
            return Json.decodeFromString(jsonString)
        }
    }
}
