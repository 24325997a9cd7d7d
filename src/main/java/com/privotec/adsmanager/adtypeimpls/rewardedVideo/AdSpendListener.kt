/*
 * Callback interface with one method, which is notified when a rewarded ad at the "default"
 * location is spent.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

internal interface AdSpendListener {
    fun onDefaultLocationAdSpent()
}
