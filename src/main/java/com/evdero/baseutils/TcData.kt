/*
 * Holds a consent-data snapshot as an immutable serializable value and renders it as JSON with
 * kotlinx.serialization's default Json instance.
 */
package com.evdero.baseutils

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The SerialName annotations write cmpID and listenerID under the keys "cmpId" and "listenerId".
 * The other properties use their Kotlin names as keys.
 */
@Serializable
data class TcData(
    @SerialName("cmpId") val cmpID: Long,
    val cmpVersion: Long,
    val gdprApplies: Boolean,
    val tcfPolicyVersion: Long,
    val eventStatus: String,
    val cmpStatus: String,
    @SerialName("listenerId") val listenerID: Long,
    val tcString: String,
    val isServiceSpecific: Boolean,
    val useNonStandardStacks: Boolean,
    val purposeOneTreatment: Boolean,
    val publisherCC: String,
    val outOfBand: OutOfBand,
    val purpose: Purpose,
    val vendor: Purpose,
    val specialFeatureOptins: Map<String, Boolean>,
    val publisher: Publisher
) {

    /**
     * Encodes the object as a JSON string.
     *
     * @return JSON string.
     */
    fun toJSON(): String {
        // None of the properties has a default value, so the default Json writes every property.
        return Json.encodeToString(this)
    }
}
