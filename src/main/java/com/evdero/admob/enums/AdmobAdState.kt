package com.evdero.admob.enums

/**
 * The states the ad classes answer as "result" (by ordinal).
 */
enum class AdmobAdState {
    /**
     * NOT_READY has ordinal 0. Adding a constant before it changes the number the page receives.
     */
    NOT_READY
}
