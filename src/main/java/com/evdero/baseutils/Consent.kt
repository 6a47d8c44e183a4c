/*
 * Serializable record of a consent command, its TcData and success flag.
 */
package com.evdero.baseutils

import kotlinx.serialization.Serializable

@Serializable
data class Consent (
        val cmd:String,
        val tcData:TcData,
        val success:Boolean
)
