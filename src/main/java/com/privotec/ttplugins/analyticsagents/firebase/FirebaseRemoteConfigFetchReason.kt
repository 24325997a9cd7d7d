/*
 * Kinds of fetch, passed with each config update to the fetcher listener.
 */
package com.privotec.ttplugins.analyticsagents.firebase

enum class FirebaseRemoteConfigFetchReason {
    LOAD,
    RELOAD,
    MIDSESSION
}
