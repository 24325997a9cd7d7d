// Stand-in for Firebase Remote Config (Kotlin extensions): `remoteConfig[key]`.
package com.google.firebase.remoteconfig

operator fun FirebaseRemoteConfig.get(key: String): FirebaseRemoteConfigValue = this.getValue(key)
