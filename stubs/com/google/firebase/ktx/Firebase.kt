// Stand-in for Firebase (not served here): the entry point that the remote config and analytics stand-ins hang on.
package com.google.firebase.ktx

object Firebase
