package com.evdero.baseutils

/** What produced a consent result: the page loading it (LOAD) or the user's choice (USER). */
enum class ConsentTrigger {
    LOAD,
    USER
}
