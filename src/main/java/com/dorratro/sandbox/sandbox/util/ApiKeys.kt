package com.dorratro.sandbox.sandbox.util

object ApiKeys {
    // The store's public key is not in the sources, so no key is returned.
    fun getGoogleApiKey(): String = ""
}
