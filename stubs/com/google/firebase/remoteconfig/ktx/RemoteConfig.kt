// Stand-in for Firebase Remote Config's Kotlin entry (see ../FirebaseRemoteConfig.kt).
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val Firebase.remoteConfig get() = FirebaseRemoteConfig.instance
