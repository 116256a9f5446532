// Stand-in for Firebase Remote Config (not served here): a value is an empty string unless the launcher
// or a test puts it in values.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    val values = mutableMapOf<String, String>()

    /**
     * Nothing is fetched or defaulted here; only values is read.
     */
    fun getString(key: String) = values[key].orEmpty()

    companion object {
        val instance = FirebaseRemoteConfig()
    }
}
